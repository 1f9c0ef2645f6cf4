/*
 * Fetches private-resource assignments from the v2 API and passes each one to
 * PrivateResourceDownloadWorker as its own unique work. The companion object can start this worker
 * in three ways: a periodic sync, a one-off sync of every pending assignment, or a one-off run for
 * one assignment id carried in the input data. doWork reads that input to choose between the
 * single-assignment endpoint and the pending list. It asks for a retry when the fetch throws and
 * skips items without an id. Each request needs a connected network and uses KEEP, so a new
 * request is dropped while one with the same unique name is still pending or running.
 */
package com.nortavio

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Private-resource delivery V2: fetches the pending assignments (or one assignment by id) from
 * the v2 API and hands each one to PrivateResourceDownloadWorker as its own unique work.
 */
class PrivateResourcesWorker(
    private val appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing or blank install_uuid input falls back to InstallUuidStore, and installUuid
        // can still end up null.
        val installUuid = inputData.getString(KEY_INSTALL_UUID)?.takeIf { it.isNotBlank() }
            ?: InstallUuidStore.INSTANCE.resolve(appContext)
        val assignmentId = inputData.getString(KEY_ASSIGNMENT_ID)

        val items = try {
            // A non-blank id selects the single-assignment endpoint, and that whole response
            // object becomes the only item; otherwise the pending list is read.
            if (!assignmentId.isNullOrBlank()) {
                listOf(PrivateResourceDownloadWorker.getJson("${MainApplication.BASE_URL}/api/v2/private-resources/assignments/$assignmentId"))
            } else {
                // A null install uuid is sent as an empty query value. A missing "assignments"
                // array gives a length of 0 and so an empty list, and mapNotNull drops entries
                // that are not objects, so [{…}, 5, {…}] yields two items.
                val list = PrivateResourceDownloadWorker.getJson(
                    "${MainApplication.BASE_URL}/api/v2/private-resources/pending?install_uuid=" +
                        URLEncoder.encode(installUuid ?: "", "UTF-8")
                ).optJSONArray("assignments")
                (0 until (list?.length() ?: 0)).mapNotNull { list?.optJSONObject(it) }
            }
        } catch (e: Exception) {
            // Any Exception from fetching or reading the list lands here, so nothing is enqueued
            // from a partial result.
            Log.w(TAG, "V2 fetch failed: ${e.message}")
            // A failed lookup is retried by WorkManager under the network constraint.
            return@withContext Result.retry()
        }

        for (item in items) {
            // optString returns "" for a missing key, so {"assignment_id":"a7"} still yields id
            // "a7".
            val id = item.optString("id").ifBlank { item.optString("assignment_id") }
            if (id.isBlank()) continue
            // Missing or blank fields become null rather than "", and the checksum is read from
            // "delivery_sha256".
            fun field(name: String): String? = item.optString(name).takeIf { it.isNotBlank() }
            // Each assignment gets its own enqueue, so one bad item does not stop the rest of the
            // loop.
            PrivateResourceDownloadWorker.enqueueAssignment(
                appContext,
                assignmentId = id,
                installUuid = installUuid,
                downloadUrl = field("download_url"),
                sentFilename = field("sent_filename"),
                resourceType = field("resource_type"),
                resourceId = field("resource_id"),
                title = field("title"),
                mimeType = field("mime_type"),
                sha256 = field("delivery_sha256"),
            )
        }
        // The count covers every fetched item, including those skipped for lacking an id.
        Log.i(TAG, "V2 handed ${items.size} assignment(s) to the download worker")
        // An empty list also ends in success.
        Result.success()
    }

    companion object {
        private const val TAG = "PrivateResourcesWorker"
        private const val UNIQUE_PERIODIC = "private_resources_v2_periodic"
        private const val UNIQUE_PENDING = "private_resources_v2_pending"
        /**
         * The prefix plus the assignment id gives each assignment its own unique name, so
         * different assignments can queue side by side while repeats of one id are kept out.
         */
        private const val UNIQUE_ASSIGNMENT_PREFIX = "private_resources_v2_assignment_"
        /**
         * The periodic, pending and per-assignment requests all share this tag.
         */
        private const val WORK_TAG = "private_resources_v2"

        /**
         * These keys are written by enqueueAssignment and read back in doWork.
         */
        const val KEY_ASSIGNMENT_ID = "assignment_id"
        const val KEY_INSTALL_UUID = "install_uuid"

        private fun networkConstraints(): Constraints =
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /**
         * Fifteen minutes is WorkManager's minimum periodic interval, and KEEP leaves an existing
         * schedule in place, so repeated calls do not restart the period.
         */
        fun schedulePeriodicSync(context: Context) {
            val request = PeriodicWorkRequestBuilder<PrivateResourcesWorker>(15, TimeUnit.MINUTES)
                .setConstraints(networkConstraints())
                .addTag(WORK_TAG)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        /**
         * It sends no input data, so doWork takes the pending-list path.
         */
        fun enqueuePendingSync(context: Context) {
            val request = OneTimeWorkRequestBuilder<PrivateResourcesWorker>()
                .setConstraints(networkConstraints())
                .addTag(WORK_TAG)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE_PENDING, ExistingWorkPolicy.KEEP, request)
        }

        /**
         * A null installUuid is stored as null, and doWork then falls back to InstallUuidStore.
         */
        fun enqueueAssignment(context: Context, assignmentId: String, installUuid: String?) {
            val request = OneTimeWorkRequestBuilder<PrivateResourcesWorker>()
                .setConstraints(networkConstraints())
                .setInputData(workDataOf(KEY_ASSIGNMENT_ID to assignmentId, KEY_INSTALL_UUID to installUuid))
                .addTag(WORK_TAG)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE_ASSIGNMENT_PREFIX + assignmentId, ExistingWorkPolicy.KEEP, request)
        }
    }
}
