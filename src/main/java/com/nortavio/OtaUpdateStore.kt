/*
 * Keeps one over-the-air update record in private SharedPreferences and its APK and
 * partial-download files in an updates directory. Callers record a discovered update with
 * saveDiscovery, then move it through the STATE_* values with setState, setApkPath and the
 * progress and pending-install setters. snapshot turns the stored keys into a map, adds file
 * checks and an is_ready flag, and clears the record once the installed build has reached the
 * target. Every change that calls notifyListeners posts a fresh snapshot on the main thread to
 * listeners registered in the companion, which all store instances share.
 */
package com.nortavio

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.work.WorkManager
import java.io.File

/**
 * Persistent OTA update record kept in SharedPreferences.
 */
class OtaUpdateStore(private val context: Context) {

    companion object {
        private const val TAG = "OtaUpdateStore"
        private const val PREFS = "jawwad_ota_v2"

        private const val K_UPDATE_ID = "update_id"
        private const val K_VERSION_CODE = "version_code"
        private const val K_VERSION_NAME = "version_name"
        private const val K_NOTES = "release_notes"
        private const val K_URL = "download_url"
        private const val K_SHA = "sha256"
        private const val K_SIZE = "apk_size"
        private const val K_MANDATORY = "mandatory"
        private const val K_STATE = "state"
        private const val K_PATH = "apk_path"
        private const val K_ERROR = "error_code"
        private const val K_ERROR_DETAIL = "error_detail"
        private const val K_PROGRESS = "last_progress"
        private const val K_PENDING_INSTALL = "pending_install"
        private const val K_INSTALL_UUID = "install_uuid"
        private const val K_DIAG = "diagnostics"

        const val DIR_NAME = "updates"

        const val STATE_IDLE = "IDLE"
        const val STATE_QUEUED = "PREFETCH_QUEUED"
        const val STATE_DOWNLOADING = "PREFETCH_DOWNLOADING"
        const val STATE_VERIFYING = "VERIFYING"
        const val STATE_DOWNLOADED = "PREFETCH_DOWNLOADED"
        const val STATE_READY = "READY_TO_INSTALL"
        const val STATE_FAILED = "FAILED"

        /**
         * Held in the companion, so listeners added through any instance get the changes made
         * through every instance; access is synchronized because writers may run on worker
         * threads.
         */
        private val listeners = mutableListOf<(Map<String, Any?>) -> Unit>()
        fun addListener(l: (Map<String, Any?>) -> Unit) { synchronized(listeners) { listeners.add(l) } }
        fun removeListener(l: (Map<String, Any?>) -> Unit) { synchronized(listeners) { listeners.remove(l) } }
    }

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The snapshot is taken on the calling thread, while listeners run later on the main thread.
     * Iterating a copy lets a listener remove itself during the callback, and a throwing listener
     * does not stop the rest.
     */
    private fun notifyListeners() {
        val snap = snapshot()
        Handler(Looper.getMainLooper()).post {
            val copy = synchronized(listeners) { listeners.toList() }
            copy.forEach { try { it(snap) } catch (e: Throwable) {} }
        }
    }

    /**
     * Prefers the app-specific external files directory and falls back to internal storage when it
     * is unavailable; the folder is created on demand.
     */
    fun updatesDir(): File {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        return File(base, DIR_NAME).apply { if (!exists()) mkdirs() }
    }

    fun apkFileForBuild(buildCode: Int) =
        File(updatesDir(), "jawwad-play-update-$buildCode.apk")

    fun partFileForBuild(buildCode: Int) =
        File(updatesDir(), "jawwad-play-update-$buildCode.apk.part")

    /**
     * Stores only the first 4000 characters, but the full message still goes to the log.
     */
    fun setDiagnostics(msg: String) {
        prefs.edit().putString(K_DIAG, msg.take(4000)).apply()
        Log.i(TAG, msg)
    }

    fun currentUpdateId(): String = prefs.getString(K_UPDATE_ID, "") ?: ""
    fun currentBuild(): Int = prefs.getInt(K_VERSION_CODE, 0)
    fun currentState(): String = prefs.getString(K_STATE, STATE_IDLE) ?: STATE_IDLE

    /**
     * True only when snapshot's is_ready holds for this same update ID, so a stale ready flag from
     * another update does not count.
     */
    fun isReadyFor(updateId: String): Boolean {
        val s = snapshot()
        return s["is_ready"] == true && s["update_id"] == updateId
    }

    /**
     * Deletes cached update files; when [keepBuildCode] is positive, the files of that build are kept.
     */
    fun deleteApkFiles(keepBuildCode: Int) {
        // Only files with the update-file prefix are touched, and delete failures are ignored.
        // Passing zero or a negative code deletes all of them.
        updatesDir().listFiles()?.forEach { f ->
            if (!f.name.startsWith("jawwad-play-update-")) return@forEach
            if (keepBuildCode > 0 && (
                    f.name == "jawwad-play-update-$keepBuildCode.apk" ||
                    f.name == "jawwad-play-update-$keepBuildCode.apk.part")) return@forEach
            try { f.delete() } catch (e: Exception) {}
        }
    }

    /**
     * Keeps the update metadata and state but forgets the APK path, so snapshot will then report
     * apk_exists as false.
     */
    fun clearApkButKeepMeta() {
        deleteApkFiles(-1)
        prefs.edit().remove(K_PATH).apply()
    }

    /** Drops the cached APK when a different update or a newer build is announced; files of the target build are kept. */
    fun invalidateIfNewer(targetUpdateId: String, targetCode: Int) {
        val cachedId = currentUpdateId()
        val cachedCode = currentBuild()
        // With no cached update ID there is nothing to invalidate.
        if (cachedId.isEmpty()) return

        // For example, cached "a"/10 with target "b"/10 invalidates as a different update, target
        // "b"/9 keeps the cache, and target "a"/11 invalidates as a newer build.
        val isDifferentUpdate = cachedId != targetUpdateId && targetCode >= cachedCode
        val isNewerBuild = targetCode > cachedCode
        if (!(isDifferentUpdate || isNewerBuild)) return

        Log.i(TAG, "Invalidating cached APK cached=$cachedId/$cachedCode new=$targetUpdateId/$targetCode")
        // Files of the target build survive, so a partly fetched download of that build is kept.
        deleteApkFiles(targetCode)
        // The stored update ID and version code are left as they are; only the install flag,
        // progress and path are reset.
        prefs.edit()
            .putBoolean(K_PENDING_INSTALL, false)
            .putInt(K_PROGRESS, 0)
            .remove(K_PATH)
            .apply()
    }

    /**
     * Clears the record once the installed build has reached the target build; with
     * [cancelPrefetch], a queued or running prefetch is cancelled too.
     */
    @JvmOverloads
    fun reconcileCompletedUpdate(cancelPrefetch: Boolean = true): Boolean {
        // Returns false while the target is unset (0) or is still above the installed build, for
        // example installed 41 with target 42.
        val installed = OtaUpdateDownloader.currentInstalledBuild(context)
        val target = prefs.getInt(K_VERSION_CODE, 0)
        if (target <= 0 || installed < target) return false
        Log.i(
            TAG,
            "Reconciling completed update: installed=$installed >= target=$target (updateId=${currentUpdateId()})",
        )
        // Every cached update file goes, because the target build is already installed.
        deleteApkFiles(-1)
        prefs.edit()
            .putString(K_STATE, STATE_IDLE)
            .putString(K_UPDATE_ID, "")
            .putInt(K_VERSION_CODE, 0)
            .putString(K_VERSION_NAME, "")
            .putString(K_URL, "")
            .putString(K_SHA, "")
            .putLong(K_SIZE, 0L)
            .putBoolean(K_MANDATORY, false)
            .putString(K_NOTES, "")
            .remove(K_PATH)
            .remove(K_ERROR)
            .remove(K_ERROR_DETAIL)
            .putInt(K_PROGRESS, 0)
            .putBoolean(K_PENDING_INSTALL, false)
            .apply()
        // Cancellation failures are swallowed so clearing the record still succeeds.
        if (cancelPrefetch) try { WorkManager.getInstance(context).cancelUniqueWork("jawwad_ota_prefetch") } catch (e: Exception) {}
        // The nested snapshot call here does not reconcile again, because apply has already set
        // the in-memory version code to 0.
        notifyListeners()
        return true
    }

    /**
     * Overwrites the update fields and clears both error fields, but leaves the APK path, progress
     * and pending-install flag untouched.
     */
    fun saveDiscovery(
        updateId: String,
        versionCode: Int,
        versionName: String,
        downloadUrl: String,
        sha256: String,
        sizeBytes: Long,
        mandatory: Boolean,
        releaseNotes: String,
        installUuid: String,
        state: String,
    ) {
        // The hash is stored in lowercase so later comparisons with a computed hex digest do not
        // depend on the server's letter case.
        prefs.edit()
            .putString(K_UPDATE_ID, updateId)
            .putInt(K_VERSION_CODE, versionCode)
            .putString(K_VERSION_NAME, versionName)
            .putString(K_URL, downloadUrl)
            .putString(K_SHA, sha256.lowercase())
            .putLong(K_SIZE, sizeBytes)
            .putBoolean(K_MANDATORY, mandatory)
            .putString(K_NOTES, releaseNotes)
            .putString(K_INSTALL_UUID, installUuid)
            .putString(K_STATE, state)
            .putString(K_ERROR, "")
            .putString(K_ERROR_DETAIL, "")
            .apply()
        notifyListeners()
    }

    /**
     * A null errorCode or errorDetail keeps the previously stored value rather than clearing it.
     */
    fun setState(state: String, errorCode: String? = null, errorDetail: String? = null) {
        val e = prefs.edit().putString(K_STATE, state)
        if (errorCode != null) e.putString(K_ERROR, errorCode)
        if (errorDetail != null) e.putString(K_ERROR_DETAIL, errorDetail.take(500))
        // Moving to READY wipes both error fields, even if error values were passed in the same
        // call.
        if (state == STATE_READY) e.putString(K_ERROR, "").putString(K_ERROR_DETAIL, "")
        e.apply()
        notifyListeners()
    }

    fun setPendingInstall(value: Boolean) {
        prefs.edit().putBoolean(K_PENDING_INSTALL, value).apply()
    }

    fun isPendingInstall(): Boolean = prefs.getBoolean(K_PENDING_INSTALL, false)

    /**
     * Unlike most setters, this one and setPendingInstall do not notify listeners.
     */
    fun setProgressBucket(bucket: Int) {
        prefs.edit().putInt(K_PROGRESS, bucket).apply()
    }

    fun lastProgressBucket(): Int = prefs.getInt(K_PROGRESS, 0)

    fun setApkPath(path: String) {
        prefs.edit().putString(K_PATH, path).apply()
        notifyListeners()
    }

    /**
     * Removes both the APK and the part file of one build and resets progress to 0, so the next
     * download starts over.
     */
    fun deleteInvalidApk(buildCode: Int) {
        try { apkFileForBuild(buildCode).delete() } catch (e: Exception) {}
        try { partFileForBuild(buildCode).delete() } catch (e: Exception) {}
        prefs.edit().remove(K_PATH).putInt(K_PROGRESS, 0).apply()
        notifyListeners()
    }

    /**
     * Reading is not free of side effects: when the installed build has reached the target, it
     * first clears the record, cancels prefetch work and notifies listeners.
     */
    fun snapshot(): Map<String, Any?> {
        val installed = OtaUpdateDownloader.currentInstalledBuild(context)
        val target = prefs.getInt(K_VERSION_CODE, 0)
        if (target > 0 && installed >= target) {
            reconcileCompletedUpdate()
        }

        val m = HashMap<String, Any?>()
        m["update_id"] = prefs.getString(K_UPDATE_ID, "") ?: ""
        m["version_code"] = prefs.getInt(K_VERSION_CODE, 0)
        m["version_name"] = prefs.getString(K_VERSION_NAME, "") ?: ""
        m["release_notes"] = prefs.getString(K_NOTES, "") ?: ""
        m["download_url"] = prefs.getString(K_URL, "") ?: ""
        m["sha256"] = prefs.getString(K_SHA, "") ?: ""
        m["apk_size"] = prefs.getLong(K_SIZE, 0L)
        m["mandatory"] = prefs.getBoolean(K_MANDATORY, false)
        m["state"] = prefs.getString(K_STATE, STATE_IDLE) ?: STATE_IDLE
        m["apk_path"] = prefs.getString(K_PATH, "") ?: ""
        m["error_code"] = prefs.getString(K_ERROR, "") ?: ""
        m["error_detail"] = prefs.getString(K_ERROR_DETAIL, "") ?: ""
        m["last_progress"] = prefs.getInt(K_PROGRESS, 0)
        m["pending_install"] = prefs.getBoolean(K_PENDING_INSTALL, false)
        m["install_uuid"] = prefs.getString(K_INSTALL_UUID, "") ?: ""
        m["diagnostics"] = prefs.getString(K_DIAG, "") ?: ""

        // The file checks use the stored path, not apkFileForBuild, so they reflect whatever
        // setApkPath last recorded.
        val path = m["apk_path"] as? String ?: ""
        val file = if (path.isNotBlank()) File(path) else null
        val exists = file?.exists() == true
        m["apk_exists"] = exists
        m["apk_readable"] = exists && file!!.canRead()
        m["apk_file_size"] = if (exists) file!!.length() else 0L

        val vc = (m["version_code"] as? Int) ?: 0
        // Example: installed 41, version_code 42, state READY and a non-empty file at the stored
        // path give true; an empty file, a missing file or installed 42 gives false.
        m["is_ready"] = vc > installed &&
            m["state"] == STATE_READY &&
            exists &&
            file!!.length() > 0L
        return m
    }
}
