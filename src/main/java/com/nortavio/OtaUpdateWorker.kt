/*
 * Runs one background pass of the update prefetch: it asks the downloader for the newest release,
 * records each stage in OtaUpdateStore, posts a matching event for each stage, downloads and
 * checks the APK, and leaves the store in READY_TO_INSTALL once a file provider URI can be built
 * for it. The store is the state shared across runs, and its current state, update id and progress
 * bucket steer what later runs and enqueue calls do. Companion functions schedule the worker as a
 * single unique, network-constrained job that either keeps an existing job or replaces it.
 */
package com.nortavio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.util.Objects
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background OTA prefetch worker: downloads and verifies the update APK and
 * marks it ready to install. Promotes itself to a foreground notification while running.
 */
class OtaUpdateWorker(
    private val appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Shows an ongoing, silent notification so the work can run as foreground work. Any exception
     * is logged and swallowed, so if this fails the pass carries on as ordinary background work.
     */
    private suspend fun promoteToForeground() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The channel is created only when missing, so repeated runs reuse the first
                // channel and its settings.
                if (nm.getNotificationChannel(CHANNEL) == null) {
                    nm.createNotificationChannel(
                        NotificationChannel(
                            CHANNEL,
                            "Preparing app update",
                            NotificationManager.IMPORTANCE_LOW,
                        ).apply {
                            setShowBadge(false)
                            setSound(null, null)
                        },
                    )
                }
            }
            val notif = NotificationCompat.Builder(appContext, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Jawwad Play")
                .setContentText("Preparing update")
                .setOngoing(true)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .build()
            // On Q and later the data sync foreground type is passed explicitly, while older
            // releases use the two-argument form with no type.
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundInfo(
                    NOTIF_ID,
                    notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                )
            } else {
                ForegroundInfo(NOTIF_ID, notif)
            }
            setForeground(info)
        } catch (e: Exception) {
            Log.w(TAG, "foreground not set: ${e.message}")
        }
    }

    /**
     * Runs the whole pass on the IO dispatcher because store access, the network fetch and the
     * download all block. Each early exit sets a store state, and most also post a matching event,
     * before returning success, retry or failure.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val store = OtaUpdateStore(appContext)
        // The enqueue helpers always put this key, even as an empty string, so the stored id is
        // used only when the key is absent from the input.
        val hintUpdateId = inputData.getString(KEY_UPDATE_ID) ?: store.currentUpdateId()
        // A null id passed to enqueue is stored as an empty string, which is not null, so
        // readInstallUuid is reached only when the key is missing entirely.
        val installUuidInput = inputData.getString(KEY_INSTALL_UUID)
            ?: OtaUpdateDownloader.readInstallUuid(appContext)
        val installedBuild = OtaUpdateDownloader.currentInstalledBuild(appContext)
        // An unreadable package or a null versionName both become an empty string, so the events
        // below always get a non-null version.
        val versionName = try {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: ""
        } catch (_: Exception) {
            ""
        }

        // Finished updates are settled before any new state is written. The prefetch work is not
        // cancelled here, since that work is this run.
        store.reconcileCompletedUpdate(cancelPrefetch = false)
        Log.i(TAG, "OTA worker start hint=$hintUpdateId install=$installUuidInput build=$installedBuild")
        // Called after the reconcile and before the first state write, and a failure here does not
        // stop the pass.
        promoteToForeground()

        // A verified APK keeps its READY state, so isReadyFor below can still match it.
        if (store.currentState() != "READY_TO_INSTALL") store.setState("PREFETCH_QUEUED")
        // A blank hint is reported as "unknown" here, while the failure event below passes the
        // hint unchanged.
        OtaUpdateDownloader.postEvent(
            installUuid = installUuidInput,
            updateId = hintUpdateId.ifBlank { "unknown" },
            status = "PREFETCH_QUEUED",
            installedBuild = installedBuild,
            installedVersion = versionName,
        )

        val latest = try {
            OtaUpdateDownloader.fetchLatest(installUuidInput, installedBuild, versionName)
        } catch (e: Exception) {
            Log.e(TAG, "latest failed: ${e.message}", e)
            store.setState("FAILED", "latest_failed", e.message)
            OtaUpdateDownloader.postEvent(
                installUuid = installUuidInput,
                updateId = hintUpdateId,
                status = "FAILED",
                installedBuild = installedBuild,
                installedVersion = versionName,
                errorCode = "latest_failed",
                detail = e.message,
            )
            // A failed lookup asks WorkManager to retry later, and the FAILED state stays until a
            // later run overwrites it.
            return@withContext Result.retry()
        }

        // A null result means there is nothing to install. The reconcile here uses the default
        // argument, unlike the call at the start.
        if (latest == null) {
            Log.i(TAG, "No update available for $installUuidInput")
            store.reconcileCompletedUpdate()
            return@withContext Result.success()
        }

        // Example: with build 41 installed, a latest versionCode of 41 or 40 is not newer, so any
        // stored APK for that code is removed and the run ends as success.
        if (latest.versionCode <= installedBuild) {
            store.deleteInvalidApk(latest.versionCode)
            store.reconcileCompletedUpdate()
            return@withContext Result.success()
        }

        // Invalidation runs before the readiness check, so the check sees the store as
        // invalidateIfNewer leaves it for this update id and versionCode.
        store.invalidateIfNewer(latest.updateId, latest.versionCode)
        if (store.isReadyFor(latest.updateId)) {
            Log.i(TAG, "Already READY_TO_INSTALL for ${latest.updateId}")
            OtaUpdateDownloader.postEvent(
                installUuid = installUuidInput,
                updateId = latest.updateId,
                status = "READY_TO_INSTALL",
                installedBuild = installedBuild,
                installedVersion = versionName,
            )
            return@withContext Result.success()
        }

        // Records all release fields before the download starts, with the state already set to
        // PREFETCH_DOWNLOADING.
        store.saveDiscovery(
            updateId = latest.updateId,
            versionCode = latest.versionCode,
            versionName = latest.versionName,
            downloadUrl = latest.downloadUrl,
            sha256 = latest.sha256,
            sizeBytes = latest.apkSize,
            mandatory = latest.mandatory,
            releaseNotes = latest.releaseNotes,
            installUuid = installUuidInput.orEmpty(),
            state = "PREFETCH_DOWNLOADING",
        )

        OtaUpdateDownloader.postEvent(
            installUuid = installUuidInput,
            updateId = latest.updateId,
            status = "PREFETCH_DOWNLOADING",
            installedBuild = installedBuild,
            installedVersion = versionName,
            detail = "Downloading 0%",
        )

        // Starts from the stored bucket, so within this run a bucket at or below it is never
        // reported again. The callback updates this local together with the store.
        var lastProgressBucket = store.lastProgressBucket()
        val result = OtaUpdateDownloader.downloadAndVerify(
            appContext,
            latest,
            installedBuild,
        ) { received, total ->
            // Report progress only in 25% steps
            val bucket = when {
                // An unknown or zero total keeps the bucket at 0, so such a download posts no
                // progress events. Example: 600 of 1000 bytes gives 60, which falls into the 50
                // bucket.
                total <= 0 -> 0
                received * 100 / total >= 100 -> 100
                received * 100 / total >= 75 -> 75
                received * 100 / total >= 50 -> 50
                received * 100 / total >= 25 -> 25
                else -> 0
            }
            // Buckets only rise, so a callback with the same or a lower bucket writes nothing and
            // posts nothing.
            if (bucket > lastProgressBucket) {
                lastProgressBucket = bucket
                store.setProgressBucket(bucket)
                store.setState("PREFETCH_DOWNLOADING")
                OtaUpdateDownloader.postEvent(
                    installUuid = installUuidInput,
                    updateId = latest.updateId,
                    status = "PREFETCH_DOWNLOADING",
                    installedBuild = installedBuild,
                    installedVersion = versionName,
                    detail = "Downloading $bucket%",
                    downloadProgress = bucket,
                )
            }
        }

        // On any failure the rejected APK for this versionCode is deleted before the FAILED state
        // is written.
        if (!result.ok) {
            store.deleteInvalidApk(latest.versionCode)
            store.setState("FAILED", result.errorCode, result.errorDetail)
            OtaUpdateDownloader.postEvent(
                installUuid = installUuidInput,
                updateId = latest.updateId,
                status = "FAILED",
                installedBuild = installedBuild,
                installedVersion = versionName,
                errorCode = result.errorCode,
                detail = result.errorDetail,
            )
            // Only download_failed is retried. Every other error code ends the work as failed, so
            // WorkManager does not run it again until it is enqueued anew.
            return@withContext when (result.errorCode) {
                "download_failed" -> Result.retry()
                else -> Result.failure()
            }
        }

        // downloadAndVerify has already done both the download and the check. These two states are
        // reported in order afterwards, and the 100% detail is posted even if the callback never
        // reached that bucket.
        store.setState("PREFETCH_DOWNLOADED")
        OtaUpdateDownloader.postEvent(
            installUuid = installUuidInput,
            updateId = latest.updateId,
            status = "PREFETCH_DOWNLOADED",
            installedBuild = installedBuild,
            installedVersion = versionName,
            detail = "Downloading 100%",
        )

        store.setState("VERIFYING")
        OtaUpdateDownloader.postEvent(
            installUuid = installUuidInput,
            updateId = latest.updateId,
            status = "VERIFYING",
            installedBuild = installedBuild,
            installedVersion = versionName,
        )

        // The URI is discarded, since the call only shows that one can be built for the file. A
        // null path makes requireNonNull throw, and this catch turns that into fileprovider_failed
        // as well.
        try {
            OtaUpdateInstaller.fileProviderUri(appContext, File(Objects.requireNonNull(result.path)))
        } catch (e: Exception) {
            Log.e(TAG, "FileProvider URI failed: ${e.message}", e)
            store.deleteInvalidApk(latest.versionCode)
            store.setState("FAILED", "fileprovider_failed", e.message)
            OtaUpdateDownloader.postEvent(
                installUuid = installUuidInput,
                updateId = latest.updateId,
                status = "FAILED",
                installedBuild = installedBuild,
                installedVersion = versionName,
                errorCode = "fileprovider_failed",
                detail = e.message,
            )
            return@withContext Result.failure()
        }

        // Reached only after a successful download and URI check, so READY_TO_INSTALL is the last
        // state this pass writes.
        store.setState("READY_TO_INSTALL")
        OtaUpdateDownloader.postEvent(
            installUuid = installUuidInput,
            updateId = latest.updateId,
            status = "READY_TO_INSTALL",
            installedBuild = installedBuild,
            installedVersion = versionName,
        )
        Log.i(TAG, "READY_TO_INSTALL ${latest.updateId} path=${result.path}")
        Result.success()
    }

    /**
     * The two input keys form the contract between the enqueue helpers and doWork, and UNIQUE
     * names the single job slot that every enqueue call targets.
     */
    companion object {
        const val KEY_UPDATE_ID = "update_id"
        const val KEY_INSTALL_UUID = "install_uuid"
        private const val TAG = "OtaUpdateWorker"
        private const val CHANNEL = "jawwad_ota_prefetch"
        private const val NOTIF_ID = 71422
        private const val UNIQUE = "jawwad_ota_prefetch"

        /**
         * Skips scheduling when the store already reports ready for this id. With KEEP, an
         * existing pending or running job under the same name stays and this request is dropped.
         */
        fun enqueue(context: Context, updateId: String, installUuid: String?) {
            val store = OtaUpdateStore(context)
            // A blank update id never short-circuits, because readiness is checked only for a
            // known id.
            if (updateId.isNotBlank() && store.isReadyFor(updateId)) {
                Log.i(TAG, "skip enqueue — already ready $updateId")
                return
            }
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequestBuilder<OtaUpdateWorker>()
                .setConstraints(constraints)
                .setInputData(
                    workDataOf(
                        KEY_UPDATE_ID to updateId,
                        KEY_INSTALL_UUID to (installUuid ?: ""),
                    ),
                )
                .addTag("jawwad_ota")
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE, ExistingWorkPolicy.KEEP, request)
            Log.i(TAG, "enqueued unique OTA work updateId=$updateId")
        }

        /**
         * Unlike enqueue, this does no readiness check, and REPLACE cancels any existing job under
         * the same unique name before queuing this request.
         */
        fun enqueueReplace(context: Context, updateId: String, installUuid: String?) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequestBuilder<OtaUpdateWorker>()
                .setConstraints(constraints)
                .setInputData(
                    workDataOf(
                        KEY_UPDATE_ID to updateId,
                        KEY_INSTALL_UUID to (installUuid ?: ""),
                    ),
                )
                .addTag("jawwad_ota")
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE, ExistingWorkPolicy.REPLACE, request)
        }

        /**
         * Reads the message data map, where a missing update_id becomes an empty string that
         * enqueue schedules anyway.
         */
        fun enqueueFromFcm(context: Context, data: Map<String, String>) {
            val updateId = data["update_id"].orEmpty()
            // The install id comes from target_install_uuid first, then install_id, then the
            // locally stored one.
            val installUuid = data["target_install_uuid"]
                ?: data["install_id"]
                ?: OtaUpdateDownloader.readInstallUuid(context)
            enqueue(context, updateId, installUuid)
        }
    }
}
