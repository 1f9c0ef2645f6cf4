package com.nortavio

import android.content.Context
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import com.nortavio.TestBackend.Reply as Http

@RunWith(RobolectricTestRunner::class)
class PrivateDeliveryTest {
    private val ch = "com.nortavio.media_store"
    private val v1List = "/api/v1/private-resources/assignments"
    private val v2Pending = "/api/v2/private-resources/pending"
    init { TestBackend.reset() }
    private val activity by lazy { startApp().get() }
    private val app: Context get() = activity.applicationContext
    private val dart by lazy { Dart(activity) }
    private val jpeg = image("jpg")
    private val png = image("png")
    private val pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".toByteArray()

    @After fun clearRoutes() = TestBackend.reset()

    private fun image(format: String): ByteArray {
        val img = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB).apply { setRGB(1, 1, 0xFF0000) }
        return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
    }

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    private fun serve(path: String, body: ByteArray, type: String, status: Int = 200) =
        TestBackend.route("GET", path) { Http(status, body, type) }
    private fun ack(id: String) = "/api/v1/private-resources/assignments/$id/ack"
    private fun acceptAck(id: String, status: Int = 200) = TestBackend.route("POST", ack(id)) { Http(status, "{}".toByteArray()) }
    private fun acked(id: String) = waitFor { TestBackend.requests(ack(id)).isNotEmpty() }
    private fun tmp(bytes: ByteArray) = File.createTempFile("src", ".bin", app.cacheDir).apply { writeBytes(bytes) }.absolutePath

    /** An assignment as the backend lists it, its file served at /files/<name>. */
    private fun item(id: String, name: String, bytes: ByteArray, type: String, mime: String): JSONObject {
        serve("/files/$name", bytes, mime)
        return JSONObject(mapOf("id" to id, "resource_id" to "r-$id", "title" to "T $id", "sent_filename" to name,
            "resource_type" to type, "mime_type" to mime, "download_url" to "${TestBackend.baseUrl}/files/$name",
            "delivery_sha256" to sha(bytes)))
    }

    private fun list(vararg items: JSONObject) = JSONObject().put("assignments", JSONArray(items.toList())).toString().toByteArray()
    private fun row(uri: String): Map<String, Any?> = app.contentResolver.query(Uri.parse(uri), null, null, null, null)!!.use { c ->
        if (!c.moveToFirst()) return emptyMap()
        listOf(MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.RELATIVE_PATH)
            .associateWith { c.getString(c.getColumnIndexOrThrow(it)) } + (MediaColumns.SIZE to c.getLong(c.getColumnIndexOrThrow(MediaColumns.SIZE)))
    }
    private fun stages(id: String) = DeliveryDiagnosticLedger.getEvents(app).filter { it["assignment_id"] == id }.map { it["stage"] }
    private fun saved(id: String) = (dart.call(ch, "privateAssignmentAlreadySaved", mapOf("assignmentId" to id)) as Dart.Reply.Ok).value as Map<*, *>
    private fun process(item: JSONObject, attempt: Int = 0, uuid: String = "u1") =
        PrivateResourceDownloadWorker(app, WorkerParameters(workDataOf(), attempt, emptySet())).processSingleAssignment(
            item, uuid, app.getSharedPreferences("private_resource_delivery_ledger", 0), app.getSharedPreferences("FlutterSharedPreferences", 0))
    private fun save(bytes: ByteArray, name: String, mime: String, type: String, private: Boolean = false, path: String? = null) =
        row(MediaStorePlugin.saveFileToPublicMediaStore(app, tmp(bytes), name, mime, type, private, path))

    @Test
    fun saveToMediaStoreSavesARealImageAndNeedsAFilePath() {
        val reply = dart.callAsync(ch, "saveToMediaStore", mapOf("filePath" to tmp(png), "fileName" to "photo.jpg", "resourceType" to "image"))
        // The save runs off the main thread: the handler returns before its reply.
        assertEquals(Dart.Reply.Pending, reply.get())
        assertTrue(waitFor { reply.get() != Dart.Reply.Pending })
        val uri = (reply.get() as Dart.Reply.Ok).value as String
        assertTrue(uri.startsWith("content://media/"))
        assertEquals(mapOf(MediaColumns.DISPLAY_NAME to "photo.png", MediaColumns.MIME_TYPE to "image/png",
            MediaColumns.RELATIVE_PATH to "Pictures/NortaVio/", MediaColumns.SIZE to png.size.toLong()), row(uri))
        assertEquals("INVALID_ARGS", (dart.call(ch, "saveToMediaStore", mapOf("fileName" to "x.jpg")) as Dart.Reply.Err).code)
    }

    @Test
    fun sha256OfFileMatchesTheDigestAndNeedsAPath() {
        val reply = dart.callAsync(ch, "sha256OfFile", mapOf("filePath" to tmp(pdf)))
        assertEquals(Dart.Reply.Pending, reply.get())
        assertTrue(waitFor { reply.get() == Dart.Reply.Ok(sha(pdf)) })
        assertEquals("INVALID_ARGS", (dart.call(ch, "sha256OfFile", emptyMap()) as Dart.Reply.Err).code)
    }

    @Test
    fun enqueuedAssignmentIsSavedAcknowledgedAndReportedSaved() {
        val a = item("a-enq", "a.jpg", jpeg, "image", "image/jpeg")
        acceptAck("a-enq")
        val args = listOf("assignmentId" to "id", "downloadUrl" to "download_url", "sentFilename" to "sent_filename",
            "resourceType" to "resource_type", "resourceId" to "resource_id", "title" to "title", "mimeType" to "mime_type",
            "sha256" to "delivery_sha256").associate { (k, f) -> k to a.getString(f) } + ("installUuid" to "u1")
        assertEquals(Dart.Reply.Ok(true), dart.call(ch, "enqueuePrivateResourceWork", args))
        assertTrue(acked("a-enq"))
        val body = JSONObject(TestBackend.requests(ack("a-enq")).single().text)
        assertEquals(listOf("u1", "r-a-enq", jpeg.size.toLong(), sha(jpeg)),
            listOf(body.get("install_uuid"), body.get("resource_id"), body.getLong("file_size"), body.get("sha256")))
        val uri = body.getString("media_store_uri")
        assertEquals("a.jpg" to jpeg.size.toLong(), row(uri).let { r -> r[MediaColumns.DISPLAY_NAME] to r[MediaColumns.SIZE] })
        val state = saved("a-enq")
        assertEquals(true to uri, state["saved"] to state["uri"])
        assertTrue(waitFor { app.getSharedPreferences("FlutterSharedPreferences", 0).contains("flutter.private_resource_delivered_a-enq") })
    }

    @Test
    fun generalSyncDeliversEveryPendingAssignment() {
        val body = list(item("g1", "g1.jpg", jpeg, "image", "image/jpeg"), item("g2", "g2.pdf", pdf, "pdf", "application/pdf"))
        TestBackend.route("GET", v1List) { Http(200, body) }
        acceptAck("g1"); acceptAck("g2")
        assertEquals(Dart.Reply.Ok(true), dart.call(ch, "enqueuePrivateResourceWork", mapOf("installUuid" to "u-sync")))
        assertTrue(acked("g1") && acked("g2"))
        assertTrue(TestBackend.requests(v1List).any { it.query == "install_uuid=u-sync" })
        assertEquals("g2.pdf", row(JSONObject(TestBackend.requests(ack("g2"))[0].text).getString("media_store_uri"))[MediaColumns.DISPLAY_NAME])
    }

    @Test
    fun wrongHashAndHtmlPageAreRejected() {
        acceptAck("bad-sha"); acceptAck("html")
        serve("/files/b.jpg", jpeg, "image/jpeg")
        serve("/files/page", "<!doctype html><html></html>".toByteArray(), "text/html")
        for ((id, url, hash) in listOf(Triple("bad-sha", "/files/b.jpg", "0".repeat(64)), Triple("html", "/files/page", ""))) {
            dart.call(ch, "enqueuePrivateResourceWork", mapOf("assignmentId" to id, "installUuid" to "u1",
                "downloadUrl" to TestBackend.baseUrl + url, "resourceType" to "image", "sha256" to hash))
        }
        assertTrue(waitFor { "SHA256_MISMATCH" in stages("bad-sha") && "CONTENT_TYPE_INVALID" in stages("html") })
        assertTrue(TestBackend.requests(ack("bad-sha")).isEmpty() && TestBackend.requests(ack("html")).isEmpty())
    }

    @Test
    fun v2WorkAndV2SyncDeliverThroughTheDownloadWorker() {
        val one = item("v2-one", "v.png", png, "image", "image/png")
        TestBackend.route("GET", "/api/v2/private-resources/assignments/v2-one") { Http(200, one.toString().toByteArray()) }
        val pending = list(item("v2-p", "p.pdf", pdf, "pdf", "application/pdf"))
        TestBackend.route("GET", v2Pending) { Http(200, pending) }
        acceptAck("v2-one"); acceptAck("v2-p")
        assertEquals(Dart.Reply.Ok(true), dart.call(ch, "enqueuePrivateResourceV2Work", mapOf("assignmentId" to "v2-one", "installUuid" to "u1")))
        assertTrue(acked("v2-one"))
        assertEquals(Dart.Reply.Ok(true), dart.call(ch, "enqueuePrivateResourcesV2Sync"))
        assertTrue(acked("v2-p"))
        assertEquals("INVALID_ARGS", (dart.call(ch, "enqueuePrivateResourceV2Work", emptyMap()) as Dart.Reply.Err).code)
    }

    @Test
    @LazyApplication(LazyLoad.ON)
    fun periodicSyncsStartedAtAppStartDeliverPendingAssignments() {
        // The app (and its periodic syncs) starts only when the activity is built; the lists wait for the provider.
        val started = CountDownLatch(1)
        val v1 = list(item("p-v1", "p1.jpg", jpeg, "image", "image/jpeg"))
        val v2 = list(item("p-v2", "p2.png", png, "image", "image/png"))
        TestBackend.route("GET", v1List) { started.await(); Http(200, v1) }
        TestBackend.route("GET", v2Pending) { started.await(); Http(200, v2) }
        acceptAck("p-v1"); acceptAck("p-v2")
        activity
        started.countDown()
        assertTrue(acked("p-v1") && acked("p-v2"))
    }

    @Test
    fun recordedSaveIsSeenWhileItsRowExists() {
        val uri = MediaStorePlugin.saveFileToPublicMediaStore(app, tmp(pdf), "doc.pdf", "application/pdf", "pdf")
        val args = mapOf("assignmentId" to "rec", "uri" to uri, "fileSize" to 77, "filename" to "doc.pdf")
        assertEquals(Dart.Reply.Ok(true), dart.call(ch, "recordPrivateAssignmentSaved", args))
        val state = saved("rec")
        assertEquals(listOf(true, uri, 77L, "rec", "MEDIA_SAVED", "ACK_PENDING"),
            listOf("saved", "uri", "file_size", "resource_id", "state", "ack_state").map { state[it] })
        assertEquals(Dart.Reply.Ok(false), dart.call(ch, "recordPrivateAssignmentSaved", args + ("uri" to " ")))
        app.contentResolver.delete(Uri.parse(uri), null, null)
        assertEquals(false, saved("rec")["saved"])
    }

    @Test
    fun diagnosticsListTheStagesAndClear() {
        dart.call(ch, "enqueuePrivateResourceWork", mapOf("assignmentId" to "diag", "downloadUrl" to "null"))
        assertTrue(waitFor { "DOWNLOAD_URL_MISSING" in stages("diag") })
        val events = (dart.call(ch, "getPrivateDeliveryDiagnostics") as Dart.Reply.Ok).value as List<*>
        val event = events.map { it as Map<*, *> }.last { it["assignment_id"] == "diag" }
        assertEquals(listOf("DOWNLOAD_URL_MISSING", "failed"), listOf(event["stage"], event["status"]))
        assertEquals(Dart.Reply.Ok(true), dart.call(ch, "clearPrivateDeliveryDiagnostics"))
        assertEquals(Dart.Reply.Ok(emptyList<Any>()), dart.call(ch, "getPrivateDeliveryDiagnostics"))
    }

    @Test
    fun eachStageFollowsItsRetryRule() {
        fun check(stage: String, retry: Boolean, a: JSONObject, attempt: Int = 0) =
            assertEquals("$stage@$attempt", stage to retry, process(a, attempt).let { o -> o.stage to o.retry })
        val jpg = item("r", "r.jpg", jpeg, "image", "image/jpeg")
        serve("/files/busy", ByteArray(0), "text/plain", 503)
        check("DOWNLOAD_HTTP_FAILED", true, JSONObject(jpg.toString()).put("download_url", "/files/busy"))
        check("DOWNLOAD_HTTP_FAILED", false, JSONObject(jpg.toString()).put("download_url", "/files/busy"), 5)
        check("DOWNLOAD_HTTP_FAILED", false, JSONObject(jpg.toString()).put("download_url", "/files/none"))
        check("DOWNLOAD_URL_MISSING", false, JSONObject(jpg.toString()).put("download_url", "undefined"))
        check("DOWNLOAD_URL_INVALID", false, JSONObject(jpg.toString()).put("download_url", "ftp://h/r.jpg"))
        check("TARGET_UUID_MISMATCH", false, JSONObject(jpg.toString()).put("target_install_uuid", "other"))
        check("SHA256_MISMATCH", false, JSONObject(jpg.toString()).put("delivery_sha256", "A".repeat(64)))
        check("FILE_SIGNATURE_INVALID", false, item("sig", "sig.jpg", pdf, "image", "application/octet-stream"))
        check("DOWNLOAD_BODY_INVALID", false, item("js", "js.pdf", "{\"a\":1}".toByteArray(), "pdf", "application/octet-stream"))
        check("ASSIGNMENT_NOT_FOUND", false, JSONObject(jpg.toString()).put("id", ""))
        PrivateResourceDownloadWorker.activeAssignmentLocks["r"] = true
        try {
            assertEquals("ALREADY_PROCESSING" to true, process(jpg).let { it.stage to it.ok })
            assertTrue(PrivateResourceDownloadWorker.activeAssignmentLocks.containsKey("r"))
        } finally {
            PrivateResourceDownloadWorker.activeAssignmentLocks.remove("r")
        }
        assertTrue(TestBackend.requests(ack("r")).isEmpty())
        acceptAck("r", 500)
        check("BACKEND_ACK_FAILED", true, jpg, 9)
    }

    @Test
    fun verifiedLedgerEntryOnlyRetriesTheAck() {
        val a = item("led", "led.jpg", jpeg, "image", "image/jpeg")
        acceptAck("led", 503)
        assertEquals("BACKEND_ACK_FAILED" to true, process(a).let { o -> o.stage to o.retry })
        val uri = saved("led")["uri"] as String
        assertEquals("ACK_PENDING", saved("led")["ack_state"])
        acceptAck("led")
        val again = process(a, attempt = 1)
        assertEquals("SAVED_TO_GALLERY" to "ack of existing file", again.stage to again.errorMessage)
        assertEquals(1, TestBackend.requests("/files/led.jpg").size)
        assertEquals(uri, JSONObject(TestBackend.requests(ack("led")).last().text).getString("media_store_uri"))
        assertEquals("ACKNOWLEDGED" to "ACKNOWLEDGED", saved("led").let { s -> s["state"] to s["ack_state"] })
        assertEquals("existing verified file", process(a).errorMessage)
        assertEquals(2, TestBackend.requests(ack("led")).size)
        app.contentResolver.delete(Uri.parse(uri), null, null)
        assertEquals("SAVED_TO_GALLERY", process(a).stage)
        assertEquals(2, TestBackend.requests("/files/led.jpg").size)
    }

    @Test
    fun savePicksMimeAndExtensionAndNumbersDuplicateNames() {
        val unknown = "plain bytes".toByteArray()
        fun nameMimePath(r: Map<String, Any?>) = listOf(r[MediaColumns.DISPLAY_NAME], r[MediaColumns.MIME_TYPE], r[MediaColumns.RELATIVE_PATH])
        assertEquals(listOf("x.png", "image/png", "Pictures/NortaVio/"), nameMimePath(save(png, "x.jpg", "image/jpeg", "image")))
        assertEquals(listOf("s.mp3", "audio/mpeg", "Music/NortaVio/"), nameMimePath(save(unknown, "s.mp3", "application/octet-stream", "audio")))
        assertEquals(listOf("v", "video/mp4", "Movies/"), nameMimePath(save(unknown, "v", "", "video", private = true)))
        assertEquals(listOf("n.bin", "text/plain", "Docs/"), nameMimePath(save(unknown, "n.bin", "text/plain", "pdf", path = "Docs")))
        assertEquals(listOf("d.xyz", "application/pdf", "Download/NortaVio/"), nameMimePath(save(unknown, "d.xyz", "application/octet-stream", "other")))
        val names = List(3) { save(pdf, "report.txt", "", "pdf")[MediaColumns.DISPLAY_NAME] }
        assertEquals(listOf("report.pdf", "report (1).pdf", "report (2).pdf"), names)
    }
}
