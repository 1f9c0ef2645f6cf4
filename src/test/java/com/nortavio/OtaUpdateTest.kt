/*
 * Robolectric tests for the over-the-air update path. TestBackend serves the latest-release
 * lookup, the APK and the event endpoint. The tests drive the com.nortavio.app_update channel,
 * OtaUpdateWorker and OtaUpdateStore, then check the state map, the posted event statuses and the
 * progress buckets. setUp runs before each test: it resets the backend, routes the event post and
 * APK download, gives the shadow connectivity manager an internet-capable Wi-Fi network so the
 * network-constrained prefetch can run, and then starts the app. release routes the lookup reply,
 * cacheReady writes a finished prefetch straight into the store, and awaitReady waits for
 * READY_TO_INSTALL events.
 */
package com.nortavio

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetworkCapabilities

private const val LATEST = "/api/v1/app-update/latest"
private const val APK = "/release/app.apk"
/**
 * READY is both an event status posted to the backend and a store state.
 */
private const val READY = "READY_TO_INSTALL"

@RunWith(RobolectricTestRunner::class)
class OtaUpdateTest {
    companion object {
        /** A release APK for com.nortavio, versionCode 2, made by aapt; the asset makes it big enough for progress steps. */
        val apk: ByteArray by lazy {
            val dir = Files.createTempDirectory("release").toFile()
            File(dir, "assets").mkdirs()
            File(dir, "assets/blob.bin").writeBytes(Random(7).nextBytes(200_000))
            File(dir, "AndroidManifest.xml").writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.nortavio" """ +
                    """android:versionCode="2" android:versionName="2.0"/>""",
            )
            val out = File(dir, "release.apk")
            val aapt = ProcessBuilder(
                "aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "-A", "$dir/assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path,
            ).inheritIO().start()
            check(aapt.waitFor() == 0) { "aapt failed" }
            out.readBytes()
        }
        /**
         * The digest is written as lowercase hex, two digits per byte, so byte 0x0a becomes "0a";
         * release sends it as the expected checksum.
         */
        val sha: String by lazy { MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) } }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fresh uuid per test lets events() keep only the events posted for this install.
     */
    private val uuid = UUID.randomUUID().toString()
    private lateinit var dart: Dart

    @Before
    fun setUp() {
        TestBackend.reset()
        TestBackend.route("POST", "/api/v1/app-update/events") { TestBackend.Reply(200) }
        TestBackend.route("GET", APK) { TestBackend.Reply(200, apk, "application/vnd.android.package-archive") }
        // WorkManager runs the prefetch only on a network with internet.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capabilities are set on the active network, so the network constraint of the
        // prefetch work is met.
        Shadow.extract<ShadowConnectivityManager>(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        dart = Dart(startApp().get())
    }

    /**
     * By default the release matches the built APK in code, checksum and size; overriding sha256
     * or size produces a release that fails verification. The update id follows the code, so code
     * 3 gives "u3".
     */
    private fun release(code: Int = 2, sha256: String = sha, size: Int = apk.size) =
        TestBackend.route("GET", LATEST) {
            val body = JSONObject().put("update_id", "u$code").put("version_code", code).put("version_name", "$code.0")
                .put("download_url", APK).put("sha256", sha256).put("apk_size", size).put("mandatory", false)
                .put("release_notes", "notes")
            TestBackend.Reply(200, body.toString().toByteArray())
        }

    private fun call(method: String, args: Map<String, Any?>? = null) = dart.call("com.nortavio.app_update", method, args)
    /**
     * The cast to Ok makes any error or not-implemented reply fail the test.
     */
    private fun ota(method: String, args: Map<String, Any?>? = null) = (call(method, args) as Dart.Reply.Ok).value
    private fun state() = ota("getState") as Map<*, *>
    private fun prefetch(id: String = "u2", replace: Boolean = false) =
        ota("enqueuePrefetch", mapOf("updateId" to id, "installUuid" to uuid, "replace" to replace))

    /** Events posted for this test's install. */
    private fun events() = TestBackend.requests("/api/v1/app-update/events").map { JSONObject(it.text) }
        .filter { it.optString("install_uuid") == uuid }

    private fun statuses() = events().map { it.getString("status") }
    private fun progress() = events().filter { it.has("download_progress") }.map { it.getInt("download_progress") }

    /**
     * The main looper is idled after the wait so anything posted there has run before the state is
     * asserted.
     */
    private fun awaitReady(count: Int = 1) {
        assertTrue(waitFor(15_000) { statuses().count { it == READY } == count })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A verified APK of [code] in the store, as a finished prefetch leaves it. */
    private fun cacheReady(code: Int = 2): File {
        // Writing the file, saving the discovery as READY and setting the APK path together
        // reproduce what a finished prefetch leaves behind.
        val store = OtaUpdateStore(app)
        val file = store.apkFileForBuild(code).apply { writeBytes(apk) }
        store.saveDiscovery("u$code", code, "$code.0", APK, sha, apk.size.toLong(), false, "", uuid, READY)
        store.setApkPath(file.path)
        return file
    }

    @Test
    fun prefetchDownloadsVerifiesAndBecomesReady() {
        release()
        val seen = dart.listen("com.nortavio.app_update/state")
        assertEquals(true, prefetch())
        awaitReady()
        // The fold collapses repeats of the same state in a row, so [IDLE, Q, Q, D] becomes [IDLE,
        // Q, D].
        val states = seen.map { (it as Map<*, *>)["state"] }.fold(listOf<Any?>()) { l, s -> if (l.lastOrNull() == s) l else l + s }
        assertEquals(listOf("IDLE", "PREFETCH_QUEUED", "PREFETCH_DOWNLOADING", "PREFETCH_DOWNLOADED", "VERIFYING", READY), states)
        assertEquals(
            listOf("PREFETCH_QUEUED") + List(5) { "PREFETCH_DOWNLOADING" } + listOf("PREFETCH_DOWNLOADED", "VERIFYING", READY),
            statuses(),
        )
        assertEquals(listOf(25, 50, 75, 100), progress())
        val ready = state()
        assertEquals(true, ready["is_ready"])
        assertArrayEquals(apk, File(ready["apk_path"] as String).readBytes())
        // A new run for the verified update announces it again without a second download.
        assertEquals(true, prefetch(replace = true))
        awaitReady(2)
        // Only one APK request was made across both runs, so the second run reused the verified
        // file.
        assertEquals(1, TestBackend.requests(APK).size)
    }

    @Test
    fun badChecksumFailsAndStoppedBackendFailsTheLookup() {
        // The test expects this checksum to end the run with sha256_mismatch.
        release(sha256 = "0".repeat(64))
        prefetch()
        assertTrue(waitFor(15_000) { state()["error_code"] == "sha256_mismatch" })
        assertEquals("FAILED", state()["state"])
        // After a checksum failure, no file is left at the build's APK path.
        assertFalse(OtaUpdateStore(app).apkFileForBuild(2).exists())
        // A lookup that throws is reported as latest_failed in both the state and a posted event.
        TestBackend.route("GET", LATEST) { throw IOException("stand-in stopped") }
        prefetch(replace = true)
        assertTrue(waitFor(15_000) { state()["error_code"] == "latest_failed" })
        assertTrue(waitFor { events().any { it.optString("error_code") == "latest_failed" } })
    }

    @Test
    fun noNewerReleaseChangesNothing() {
        // A 204 reply means there is no newer release.
        TestBackend.route("GET", LATEST) { TestBackend.Reply(204) }
        prefetch()
        assertTrue(waitFor { TestBackend.requests(LATEST).any { uuid in it.query } })
        // This only waits a second, so any later work would show up before the asserts.
        waitFor(1_000) { false }
        // The lookup query carries the uuid and the installed build 1 and version 1.0.
        assertEquals("install_uuid=$uuid&build=1&version=1.0", TestBackend.requests(LATEST).first().query)
        assertEquals(listOf("PREFETCH_QUEUED"), statuses())
        assertEquals(listOf(false, ""), state().let { listOf(it["is_ready"], it["apk_path"]) })
        assertTrue(TestBackend.requests(APK).isEmpty())
    }

    @Test
    fun aRunAfterTheInstalledUpdateKeepsItsRetry() {
        cacheReady(2)
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 2
        TestBackend.route("GET", LATEST) { throw IOException("stand-in stopped") }
        prefetch("u3", replace = true)
        assertTrue(waitFor(15_000) { events().any { it.optString("error_code") == "latest_failed" } })
        // After the cached update is judged installed and the lookup fails, the store holds no
        // update id.
        assertEquals("", state()["update_id"])
        // The failed lookup waits for WorkManager's retry, so a second enqueue is kept rather than run.
        waitFor(1_000) { false }
        // Counting lookups before and after the second enqueue shows that it made no new request.
        val lookups = TestBackend.requests(LATEST).size
        prefetch("u3")
        waitFor(1_500) { false }
        assertEquals(lookups, TestBackend.requests(LATEST).size)
    }

    @Test
    fun launchInstallerStartsThePackageInstallerOnAContentUri() {
        val none = ota("launchInstaller") as Map<*, *>
        // With nothing cached, launchInstaller reports started false with apk_path_empty instead
        // of throwing.
        assertEquals(listOf(false, "apk_path_empty"), listOf(none["started"], none["exception"]))
        cacheReady()
        assertEquals(mapOf("started" to true), ota("launchInstaller"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The read grant lets the installer open the file through the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(intent.dataString!!.startsWith("content://com.nortavio.fileprovider/"))
        // The content URI resolves to the same bytes as the cached APK.
        assertArrayEquals(apk, app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
        // Launching the installer also marks an install as pending.
        assertEquals(true, state()["pending_install"])
        // installApk also starts an activity.
        assertEquals(true, ota("installApk"))
        assertNotNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun storeAndInstallPermissionCalls() {
        val file = cacheReady()
        assertEquals(true, ota("setPendingInstall", mapOf("value" to true)))
        assertEquals(true, state()["pending_install"])
        assertEquals(true, ota("deleteCachedApk"))
        assertFalse(file.exists())
        // Deleting the cached APK also leaves the store FAILED with error code deleted.
        assertEquals(listOf("FAILED", "deleted"), state().let { listOf(it["state"], it["error_code"]) })
        // Reconcile returns false while the installed build is still below the cached one.
        assertEquals(false, ota("reconcileCompletedUpdate"))
        // The update got installed.
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 2
        assertEquals(true, ota("reconcileCompletedUpdate"))
        // A successful reconcile resets the state to IDLE and clears the update id and the pending
        // flag.
        assertEquals(listOf("IDLE", "", false), state().let { listOf(it["state"], it["update_id"], it["pending_install"]) })
        assertEquals(false, ota("canRequestPackageInstalls"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, ota("canRequestPackageInstalls"))
        assertEquals(true, ota("openInstallSettings"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:com.nortavio"), listOf(intent.action, intent.dataString))
    }

    @Test
    fun inspectApkReadsTheReleaseArchive() {
        val file = File(app.cacheDir, "release.apk").apply { writeBytes(apk) }
        val info = ota("inspectApk", mapOf("path" to file.path)) as Map<*, *>
        // is_newer holds because the archive's version code 2 is above the installed build.
        assertEquals(listOf("com.nortavio", 2, "2.0", true, true, null),
            listOf("package_name", "version_code", "version_name", "package_matches", "is_newer", "error").map { info[it] })
        // The host gives no signing certificates for an archive.
        assertEquals(false, info["signature_matches"])
        // A missing file gives an error entry in the map, whereas a missing path argument gives an
        // INVALID_ARGS error reply.
        assertNotNull((ota("inspectApk", mapOf("path" to "${file.path}.missing")) as Map<*, *>)["error"])
        assertEquals("INVALID_ARGS", (call("inspectApk", emptyMap()) as Dart.Reply.Err).code)
        // startDownload answers with null.
        assertEquals(Dart.Reply.Ok(null), call("startDownload"))
    }

    @Test
    fun pushDataRunsTheSamePrefetch() {
        release()
        // A push-data map with target_install_uuid leads to the same ready state, tied to that
        // uuid and update id.
        OtaUpdateWorker.enqueueFromFcm(app, mapOf("update_id" to "u2", "target_install_uuid" to uuid))
        awaitReady()
        assertEquals(listOf(true, uuid, "u2"), state().let { listOf(it["is_ready"], it["install_uuid"], it["update_id"]) })
    }

    @Test
    fun aResumedRunPostsOnlyHigherProgressBuckets() {
        release()
        // The store is seeded as an interrupted download that already posted the 50 bucket, so the
        // resumed run posts only higher buckets.
        OtaUpdateStore(app).apply {
            saveDiscovery("u2", 2, "2.0", APK, sha, apk.size.toLong(), false, "", uuid, "PREFETCH_DOWNLOADING")
            setProgressBucket(50)
        }
        prefetch()
        awaitReady()
        assertEquals(listOf(75, 100), progress())
    }

    @Test
    fun aNewerBuildInvalidatesTheOlderCachedApk() {
        // Downloading build 3 deletes the cached build 2 file and points apk_path at the build 3
        // file.
        val old = cacheReady(2)
        release(code = 3)
        prefetch("u3")
        awaitReady()
        assertFalse(old.exists())
        assertEquals("u3", state()["update_id"])
        assertEquals(OtaUpdateStore(app).apkFileForBuild(3).path, state()["apk_path"])
    }

    @Test
    fun readyNeedsReadyStateANewerBuildAndANonEmptyFile() {
        // is_ready needs the READY state, a build newer than the installed one and a non-empty
        // file; each assert below breaks one of these.
        val file = cacheReady()
        assertEquals(true, state()["is_ready"])
        // Already ready: enqueuePrefetch asks the backend nothing.
        prefetch()
        waitFor(1_500) { false }
        // No lookup for this uuid reached the backend.
        assertTrue(TestBackend.requests(LATEST).none { uuid in it.query })
        file.writeBytes(ByteArray(0))
        assertEquals(false, state()["is_ready"])
        file.delete()
        assertEquals(false, state()["is_ready"])
        cacheReady()
        OtaUpdateStore(app).setState("VERIFYING")
        assertEquals(false, state()["is_ready"])
    }

    @Test
    fun onlyLookupAndDownloadFailuresAreRetried() {
        // The worker is run directly under runBlocking instead of through WorkManager, so each
        // call returns its Result together with the stored error code.
        fun run(): Pair<ListenableWorker.Result, Any?> = runBlocking {
            val params = WorkerParameters(workDataOf("update_id" to "u2", "install_uuid" to uuid), 0, emptySet())
            OtaUpdateWorker(app, params).doWork() to state()["error_code"]
        }
        val retry = ListenableWorker.Result.retry()
        val failure = ListenableWorker.Result.failure()
        TestBackend.route("GET", LATEST) { throw IOException("stand-in stopped") }
        // Lookup and download failures ask for a retry.
        assertEquals(retry to "latest_failed", run())
        release()
        TestBackend.route("GET", APK) { TestBackend.Reply(500) }
        assertEquals(retry to "download_failed", run())
        TestBackend.route("GET", APK) { TestBackend.Reply(200, apk) }
        release(sha256 = "0".repeat(64))
        // Checksum and size mismatches end in failure instead of a retry.
        assertEquals(failure to "sha256_mismatch", run())
        // An expected size one byte above the real APK gives size_mismatch.
        release(size = apk.size + 1)
        assertEquals(failure to "size_mismatch", run())
        release()
        assertSame(ListenableWorker.Result.success(), run().first)
    }
}
