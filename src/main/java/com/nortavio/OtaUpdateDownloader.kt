package com.nortavio

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Talks to the update endpoints: looks up the latest release, posts state events, downloads and
 * verifies the APK, and reads a downloaded archive.
 */
object OtaUpdateDownloader {
    private const val TAG = "OtaUpdateDownloader"

    /** The release the backend offers; a relative download_url is already resolved against BASE_URL. */
    data class Latest(
        val updateId: String,
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val sha256: String,
        val apkSize: Long,
        val mandatory: Boolean,
        val releaseNotes: String,
    )

    /** Outcome of downloadAndVerify: the APK path when ok, otherwise an error code and detail. */
    data class DownloadResult(
        val ok: Boolean,
        val path: String? = null,
        val errorCode: String? = null,
        val errorDetail: String? = null,
    )

    data class Inspect(
        val packageName: String?,
        val versionCode: Int,
        val versionName: String?,
        val signed: Boolean,
        val error: String?,
    )

    /** The installed versionCode, or 0 when it can't be read. */
    fun currentInstalledBuild(context: Context): Int =
        try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Exception) {
            0
        }

    fun readInstallUuid(context: Context): String? = InstallUuidStore.INSTANCE.resolve(context)

    /**
     * Returns null when the backend has no update (204). Any other non-200 answer or an I/O error
     * throws, so the worker retries.
     */
    fun fetchLatest(installUuid: String?, installedBuild: Int, versionName: String): Latest? {
        val query = "install_uuid=" + URLEncoder.encode(installUuid.orEmpty(), "UTF-8") +
            "&build=$installedBuild" +
            "&version=" + URLEncoder.encode(versionName, "UTF-8")
        val conn = URL("${MainApplication.BASE_URL}/api/v1/app-update/latest?$query")
            .openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.setRequestProperty("Accept", "application/json")
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_NO_CONTENT) return null
            if (code != HttpURLConnection.HTTP_OK) throw IOException("latest HTTP $code")
            val json = JSONObject(conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) })
            // A JSON null reads as "", not as the string "null".
            fun str(key: String) = if (json.isNull(key)) "" else json.getString(key)
            return Latest(
                updateId = str("update_id"),
                versionCode = json.optInt("version_code", 0),
                versionName = str("version_name"),
                downloadUrl = URL(URL(MainApplication.BASE_URL), str("download_url")).toString(),
                sha256 = str("sha256"),
                apkSize = json.optLong("apk_size", 0L),
                mandatory = json.optBoolean("mandatory", false),
                releaseNotes = str("release_notes"),
            )
        } finally {
            conn.disconnect()
        }
    }

    /** Posts one state event; null fields are left out. A failure is logged, never thrown. */
    fun postEvent(
        installUuid: String?,
        updateId: String,
        status: String,
        installedBuild: Int,
        installedVersion: String,
        errorCode: String? = null,
        detail: String? = null,
        downloadProgress: Int? = null,
    ) {
        try {
            val json = JSONObject().apply {
                put("install_uuid", installUuid)
                put("update_id", updateId)
                put("status", status)
                put("installed_build", installedBuild)
                put("installed_version", installedVersion)
                put("error_code", errorCode)
                put("detail", detail)
                put("download_progress", downloadProgress)
            }
            val conn = URL("${MainApplication.BASE_URL}/api/v1/app-update/events")
                .openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.doOutput = true
            conn.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            conn.disconnect()
            Log.d(TAG, "event $status for $updateId: HTTP $code")
        } catch (e: Exception) {
            Log.w(TAG, "event $status not posted: ${e.message}")
        }
    }

    /**
     * Streams the APK into the build's .part file, checks size and SHA-256, then renames it to the
     * build's APK file and records its path. A bad file is deleted; only download_failed is
     * meant to be retried.
     */
    fun downloadAndVerify(
        context: Context,
        latest: Latest,
        installedBuild: Int,
        onProgress: (received: Long, total: Long) -> Unit,
    ): DownloadResult {
        val store = OtaUpdateStore(context)
        val part = store.partFileForBuild(latest.versionCode)
        val apk = store.apkFileForBuild(latest.versionCode)
        Log.i(TAG, "download ${latest.updateId} build ${latest.versionCode} over $installedBuild")
        val digest = MessageDigest.getInstance("SHA-256")
        var received = 0L
        try {
            val conn = URL(latest.downloadUrl).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 10000
                conn.readTimeout = 30000
                val code = conn.responseCode
                if (code !in 200..299) {
                    part.delete()
                    return DownloadResult(ok = false, errorCode = "download_failed", errorDetail = "HTTP $code")
                }
                // The announced size wins; without one the Content-Length is used (-1 when unknown).
                val total = if (latest.apkSize > 0) latest.apkSize else conn.contentLengthLong
                conn.inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            received += n
                            onProgress(received, total)
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            part.delete()
            return DownloadResult(ok = false, errorCode = "download_failed", errorDetail = "${e.javaClass.simpleName}: ${e.message}")
        }

        if (latest.apkSize > 0 && received != latest.apkSize) {
            part.delete()
            return DownloadResult(
                ok = false,
                errorCode = "size_mismatch",
                errorDetail = "expected ${latest.apkSize} bytes, got $received",
            )
        }
        val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
        if (latest.sha256.isNotBlank() && !latest.sha256.equals(actualSha, ignoreCase = true)) {
            part.delete()
            return DownloadResult(
                ok = false,
                errorCode = "sha256_mismatch",
                errorDetail = "expected ${latest.sha256.lowercase()}, got $actualSha",
            )
        }
        apk.delete()
        if (!part.renameTo(apk)) {
            part.delete()
            return DownloadResult(ok = false, errorCode = "download_failed", errorDetail = "rename to ${apk.name} failed")
        }
        store.setApkPath(apk.absolutePath)
        return DownloadResult(ok = true, path = apk.absolutePath)
    }

    /**
     * Reads package name and version from the archive. signed is true only when the archive's
     * signing certificates equal the installed app's.
     */
    fun inspect(context: Context, file: File): Inspect {
        val pm = context.packageManager
        val info = try {
            pm.getPackageArchiveInfo(file.absolutePath, 0)
        } catch (e: Exception) {
            null
        } ?: return Inspect(null, 0, null, false, "cannot read package archive ${file.absolutePath}")
        val signed = try {
            val archiveSigners = signersOf(pm.getPackageArchiveInfo(file.absolutePath, signingFlag()))
            val installedSigners = signersOf(pm.getPackageInfo(context.packageName, signingFlag()))
            archiveSigners.isNotEmpty() && archiveSigners == installedSigners
        } catch (e: Exception) {
            false
        }
        @Suppress("DEPRECATION")
        return Inspect(info.packageName, info.versionCode, info.versionName, signed, null)
    }

    @Suppress("DEPRECATION")
    private fun signingFlag(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES

    @Suppress("DEPRECATION")
    private fun signersOf(info: PackageInfo?): Set<Signature> {
        if (info == null) return emptySet()
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        }
        return signers?.toSet() ?: emptySet()
    }
}
