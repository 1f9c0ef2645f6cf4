/*
 * Bridges a Flutter method channel to Android storage and background work: saving a local file
 * into shared storage, hashing a file, recording and checking saved private assignments, and
 * queueing work or reading diagnostics through the worker and ledger classes. Attaching to the
 * engine stores the application context and registers the handler, and detaching clears both, so a
 * call that finds no context replies with an error or a default. Slow file work runs on a new
 * thread per call and posts its reply through a main-looper handler, while the other branches
 * reply directly. The companion save routine sniffs the file header to fix the name and MIME type,
 * then on API 29+ inserts a pending MediaStore row, copies, finalizes and verifies it, and below
 * that copies into a public directory and scans it.
 */
package com.nortavio

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * Flutter plugin behind the "com.nortavio.media_store" channel. It saves files through
 * MediaStore (or public directories before API 29), hashes files, and hands private-resource work
 * to the worker classes.
 */
class MediaStorePlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Set on attach and cleared on detach; each branch copies it into a local first, so a
     * background thread keeps the context it started with even if detach later nulls this field.
     */
    private var context: Context? = null
    private var channel: MethodChannel? = null
    /**
     * Bound to the main looper so replies produced on worker threads are delivered on the platform
     * thread, where Flutter expects Result calls to happen.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The Dart side must use this exact channel name; the application context is kept rather than
     * an activity one, so it is not tied to any screen.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.nortavio.media_store")
        channel?.setMethodCallHandler(this)
    }

    /**
     * Unregistering before dropping the channel stops further calls from reaching a handler whose
     * context is now null.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        context = null
    }

    /**
     * Dispatches by method name; each branch answers once, either directly or later from a worker
     * thread, and unknown names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "saveToMediaStore" -> {
                val filePath = call.argument<String>("filePath")
                val fileName = call.argument<String>("fileName")
                // Missing mimeType, resourceType and isPrivate fall back to the generic binary
                // type, "pdf" and false; a generic type is replaced later by header sniffing or
                // the extension table, and "pdf" matches no media collection, so it is saved under
                // Downloads.
                val mimeType = call.argument<String>("mimeType") ?: "application/octet-stream"
                val resourceType = call.argument<String>("resourceType") ?: "pdf"
                val isPrivate = call.argument<Boolean>("isPrivate") ?: false
                val relativePath = call.argument<String?>("relativePath")

                // Both paths are checked before the context so a bad call reports INVALID_ARGS
                // even while detached.
                if (filePath == null || fileName == null) {
                    result.error("INVALID_ARGS", "filePath and fileName are required", null)
                    return
                }

                val ctx = context
                if (ctx == null) {
                    result.error("NO_CONTEXT", "Application context is null", null)
                    return
                }

                // The copy, insert and verification run off the main thread; the reply is posted
                // back to it.
                Thread {
                    try {
                        // Returns a content URI string on API 29+ and a file URI below; any thrown
                        // exception, such as one whose message starts with
                        // MEDIASTORE_INSERT_FAILED, becomes SAVE_FAILED carrying that message.
                        val contentUri = saveFileToPublicMediaStore(ctx, filePath, fileName, mimeType, resourceType, isPrivate, relativePath)
                        mainHandler.post { result.success(contentUri) }
                    } catch (e: Exception) {
                        mainHandler.post { result.error("SAVE_FAILED", e.localizedMessage, null) }
                    }
                }.start()
            }
            "enqueuePrivateResourceWork" -> {
                val assignmentId = call.argument<String?>("assignmentId")
                val installUuid = call.argument<String?>("installUuid")
                val downloadUrl = call.argument<String?>("downloadUrl")
                val sentFilename = call.argument<String?>("sentFilename")
                val resourceType = call.argument<String?>("resourceType")
                val resourceId = call.argument<String?>("resourceId")
                val title = call.argument<String?>("title")
                val mimeType = call.argument<String?>("mimeType")
                val sha256 = call.argument<String?>("sha256")
                val ctx = context
                if (ctx == null) {
                    result.error("NO_CONTEXT", "Application context is null", null)
                    return
                }
                try {
                    // A null or blank assignment id turns the call into a one-time sync with no
                    // entity id, and every argument except installUuid is ignored; otherwise all
                    // arguments are forwarded, nulls included.
                    if (assignmentId.isNullOrBlank()) {
                        PrivateResourceDownloadWorker.scheduleOneTimeSync(ctx, entityId = null, installUuid = installUuid)
                    } else {
                        PrivateResourceDownloadWorker.enqueueAssignment(
                            ctx,
                            assignmentId = assignmentId,
                            installUuid = installUuid,
                            downloadUrl = downloadUrl,
                            sentFilename = sentFilename,
                            resourceType = resourceType,
                            resourceId = resourceId,
                            title = title,
                            mimeType = mimeType,
                            sha256 = sha256,
                        )
                    }
                    // Replies true once scheduling returns, not when the work finishes.
                    result.success(true)
                } catch (e: Exception) {
                    result.error("WORK_ERROR", e.localizedMessage, null)
                }
            }
            "privateAssignmentAlreadySaved" -> {
                // A missing id becomes empty, which answers {"saved": false} without consulting
                // stored records.
                val assignmentId = call.argument<String>("assignmentId") ?: ""
                val ctx = context
                if (ctx == null || assignmentId.isBlank()) {
                    result.success(mapOf<String, Any?>("saved" to false))
                } else {
                    result.success(PrivateResourceDownloadWorker.readSavedAssignment(ctx, assignmentId))
                }
            }
            "recordPrivateAssignmentSaved" -> {
                val assignmentId = call.argument<String>("assignmentId") ?: ""
                val uri = call.argument<String>("uri") ?: ""
                // The resource id falls back to the assignment id when the caller sends none.
                val resourceId = call.argument<String?>("resourceId") ?: assignmentId
                val filename = call.argument<String?>("filename")
                val relativePath = call.argument<String?>("relativePath")
                val sha256 = call.argument<String?>("sha256")
                // Dart integers can arrive as Int or Long depending on size, so both are widened;
                // a numeric string is parsed, and anything else, e.g. "abc" or a Double, becomes
                // 0.
                val fileSize = when (val v = call.argument<Any?>("fileSize")) {
                    is Int -> v.toLong()
                    is Long -> v
                    is String -> v.toLongOrNull() ?: 0L
                    else -> 0L
                }
                val ctx = context
                // Nothing is recorded unless the context, the id and the uri are all present and
                // non-blank; the reply is then false instead of an error.
                if (ctx == null || assignmentId.isBlank() || uri.isBlank()) {
                    result.success(false)
                } else {
                    PrivateResourceDownloadWorker.recordSavedAssignment(
                        ctx,
                        assignmentId = assignmentId,
                        resourceId = resourceId,
                        uri = uri,
                        fileSize = fileSize,
                        filename = filename,
                        relativePath = relativePath,
                        sha256 = sha256,
                    )
                    result.success(true)
                }
            }
            "sha256OfFile" -> {
                val filePath = call.argument<String>("filePath")
                // Blank and missing paths are rejected alike; a path to a missing file is only
                // caught when the stream opens and is reported as HASH_FAILED.
                if (filePath.isNullOrBlank()) {
                    result.error("INVALID_ARGS", "filePath is required", null)
                } else {
                    // Hashing runs off the main thread, like the save; the reply is posted back to it.
                    Thread {
                        try {
                            val digest = MessageDigest.getInstance("SHA-256")
                            FileInputStream(File(filePath)).use { input ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read == -1) break
                                    digest.update(buffer, 0, read)
                                }
                            }
                            val bytes = digest.digest()
                            // Each of the 32 digest bytes becomes two lowercase hex digits, giving
                            // a 64-character string.
                            val hex = bytes.joinToString("") { b -> "%02x".format(b) }
                            mainHandler.post { result.success(hex) }
                        } catch (e: Exception) {
                            mainHandler.post { result.error("HASH_FAILED", e.localizedMessage, null) }
                        }
                    }.start()
                }
            }
            "getPrivateDeliveryDiagnostics" -> {
                val ctx = context
                if (ctx == null) {
                    result.error("NO_CONTEXT", "Application context is null", null)
                } else {
                    try {
                        // The ledger's events are returned as they are; any exception while
                        // reading becomes DIAGNOSTICS_ERROR.
                        result.success(DeliveryDiagnosticLedger.getEvents(ctx))
                    } catch (e: Exception) {
                        result.error("DIAGNOSTICS_ERROR", e.localizedMessage, null)
                    }
                }
            }
            "clearPrivateDeliveryDiagnostics" -> {
                val ctx = context
                if (ctx == null) {
                    result.error("NO_CONTEXT", "Application context is null", null)
                } else {
                    try {
                        result.success(DeliveryDiagnosticLedger.clearEvents(ctx))
                    } catch (e: Exception) {
                        result.error("DIAGNOSTICS_ERROR", e.localizedMessage, null)
                    }
                }
            }
            "enqueuePrivateResourceV2Work" -> {
                val assignmentId = call.argument<String?>("assignmentId")
                val installUuid = call.argument<String?>("installUuid")
                val ctx = context
                // A missing context is reported here with the same INVALID_ARGS code as a missing
                // id.
                if (ctx == null || assignmentId.isNullOrBlank()) {
                    result.error("INVALID_ARGS", "assignmentId required", null)
                } else {
                    try {
                        PrivateResourcesWorker.enqueueAssignment(ctx, assignmentId, installUuid)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("WORK_ERROR", e.localizedMessage, null)
                    }
                }
            }
            "enqueuePrivateResourcesV2Sync" -> {
                val ctx = context
                if (ctx == null) {
                    result.error("NO_CONTEXT", "Application context is null", null)
                } else {
                    try {
                        // Unlike the single-assignment call, this needs no arguments and replies
                        // true once the sync is queued.
                        PrivateResourcesWorker.enqueuePendingSync(ctx)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("WORK_ERROR", e.localizedMessage, null)
                    }
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    companion object {
        /**
         * Copies the file at filePath into shared storage and returns the new item's URI as a
         * string; it blocks on I/O, so callers run it off the main thread as onMethodCall does.
         * Failures are thrown, not returned, and on API 29+ a row created before the failure is
         * deleted first. relativePath only takes effect on API 29+.
         */
        @Throws(Exception::class)
        fun saveFileToPublicMediaStore(
            context: Context,
            filePath: String,
            rawFileName: String,
            providedMimeType: String,
            resourceType: String,
            isPrivate: Boolean = false,
            relativePath: String? = null,
        ): String {
            val sourceFile = File(filePath)
            // Checked up front so a missing source fails before any row or file is created.
            if (!sourceFile.exists()) {
                throw Exception("Source file does not exist: $filePath")
            }

            val contentResolver: ContentResolver = context.contentResolver

            // Twelve bytes covers the longest signature checked below; read may return fewer, or
            // -1 for an empty file, and each check demands a minimum count, so a short or empty
            // file matches nothing. A read error counts as zero bytes.
            val header = ByteArray(12)
            val headerRead = try {
                FileInputStream(sourceFile).use { it.read(header) }
            } catch (_: Exception) {
                0
            }
            // Masks a header byte to 0..255 so it compares equal to the unsigned hex literals;
            // without the mask, bytes above 0x7F would be negative and never match.
            fun b(i: Int): Int = header[i].toInt() and 0xFF
            // The first matching branch wins and yields an extension and MIME type; null means the
            // content was not recognized, leaving the caller's name and type to decide.
            val sniff: Pair<String, String>? = when {
                headerRead >= 3 && b(0) == 0xFF && b(1) == 0xD8 && b(2) == 0xFF ->
                    Pair("jpg", "image/jpeg")
                // A PNG-like header ending in 'T' instead of 'G' is left undetected.
                headerRead >= 8 && b(0) == 0x89 && b(1) == 0x50 && b(2) == 0x4E && b(3) == 0x54 ->
                    null
                headerRead >= 8 && b(0) == 0x89 && b(1) == 0x50 && b(2) == 0x4E && b(3) == 0x47 ->
                    Pair("png", "image/png")
                // This check compares bytes 0 to 3 and 8 to 11, skipping the four in between,
                // which is why it needs all twelve header bytes.
                headerRead >= 12 && b(0) == 0x52 && b(1) == 0x49 && b(2) == 0x46 && b(3) == 0x46 &&
                        b(8) == 0x57 && b(9) == 0x45 && b(10) == 0x42 && b(11) == 0x50 ->
                    Pair("webp", "image/webp")
                headerRead >= 4 && b(0) == 0x25 && b(1) == 0x50 && b(2) == 0x44 && b(3) == 0x46 ->
                    Pair("pdf", "application/pdf")
                headerRead >= 4 && b(0) == 0x47 && b(1) == 0x49 && b(2) == 0x46 && b(3) == 0x38 ->
                    Pair("gif", "image/gif")
                else -> null
            }
            // The detected extension replaces only the last one: "report.bin" with a PDF header
            // becomes "report.pdf", "a.tar.gz" becomes "a.tar.pdf", and a dotless "scan" keeps its
            // whole name as the base, giving "scan.jpg".
            val detectedExtension = sniff?.first
            val detectedMime = sniff?.second

            // Fix up the display name with the detected extension.
            val resolvedName = if (detectedExtension == null) {
                rawFileName
            } else {
                "${rawFileName.substringBeforeLast(".")}.$detectedExtension"
            }

            // Priority is sniffed type, then the caller's type unless blank or generic, then the
            // extension, compared case-insensitively ("clip.MOV" gives video/quicktime), then
            // resourceType; for example "data.xyz" saved as "audio" gets audio/mpeg.
            val resolvedMime = detectedMime ?: when {
                providedMimeType.isNotBlank() && providedMimeType != "application/octet-stream" -> providedMimeType
                else -> when (resolvedName.substringAfterLast('.', "").lowercase()) {
                    "pdf" -> "application/pdf"
                    "jpg", "jpeg" -> "image/jpeg"
                    "png" -> "image/png"
                    "webp" -> "image/webp"
                    "heic" -> "image/heic"
                    "heif" -> "image/heif"
                    "mp4" -> "video/mp4"
                    "mov" -> "video/quicktime"
                    "avi" -> "video/x-msvideo"
                    "m4v" -> "video/x-m4v"
                    "webm" -> "video/webm"
                    "mp3" -> "audio/mpeg"
                    "ogg" -> "audio/ogg"
                    "wav" -> "audio/wav"
                    "m4a" -> "audio/mp4"
                    "aac" -> "audio/aac"
                    else -> when (resourceType.lowercase()) {
                        "image" -> "image/jpeg"
                        "video" -> "video/mp4"
                        "audio" -> "audio/mpeg"
                        else -> "application/pdf" // Safe default fallback mapping
                    }
                }
            }

            // RELATIVE_PATH and IS_PENDING are only available from API 29, so older devices take
            // the direct file-copy branch below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29+ MediaStore insertion into the collection matching the resource type.
                val collection: Uri
                val defaultDir: String

                // Each resource type picks a collection and folder; isPrivate drops the app
                // subfolder and writes to the top of the standard folder, and any other type,
                // "pdf" included, goes to Downloads.
                when (resourceType.lowercase()) {
                    "audio" -> {
                        collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        defaultDir = if (isPrivate) Environment.DIRECTORY_MUSIC else "${Environment.DIRECTORY_MUSIC}/NortaVio"
                    }
                    "image" -> {
                        collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        defaultDir = if (isPrivate) Environment.DIRECTORY_PICTURES else "${Environment.DIRECTORY_PICTURES}/NortaVio"
                    }
                    "video" -> {
                        collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        defaultDir = if (isPrivate) Environment.DIRECTORY_MOVIES else "${Environment.DIRECTORY_MOVIES}/NortaVio"
                    }
                    else -> {
                        collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                        defaultDir = if (isPrivate) Environment.DIRECTORY_DOWNLOADS else "${Environment.DIRECTORY_DOWNLOADS}/NortaVio"
                    }
                }

                // A caller-supplied relativePath replaces the default folder entirely, overriding
                // the choice isPrivate made.
                val targetRelativePath = relativePath ?: defaultDir

                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, resolvedName)
                    put(MediaStore.MediaColumns.MIME_TYPE, resolvedMime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, targetRelativePath)
                    // The pending flag hides the item from other apps until its bytes are written
                    // and step 3 clears it.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }

                // 1. Try inserting with the default display name. If that fails,
                //    fall back to appending (1), (2)... to the name/extension.
                // Holds the last failure reason for the final exception. The default covers an
                // insert that returns null without throwing.
                var insertFailureMessage = "insert returned null"
                // An exception from the first insert is recorded and treated like a null result,
                // so the numbered retries still run.
                var fileUri: Uri? = try { contentResolver.insert(collection, values) } catch (e: Exception) {
                    insertFailureMessage = "${e.javaClass.simpleName}: ${e.message}"; null
                }
                if (fileUri == null) {
                    val nameBase = resolvedName.substringBeforeLast(".")
                    val nameExt = resolvedName.substringAfterLast('.', "")
                    // Retries with numbered names, "photo.jpg" becoming "photo (1).jpg" through
                    // "photo (99).jpg" and "readme" becoming "readme (1)"; the same values object
                    // is reused with only DISPLAY_NAME changed, and the loop stops at the first
                    // non-null URI.
                    for (i in 1..99) {
                        val candidateName = if (nameExt.isNotBlank()) "$nameBase ($i).$nameExt" else "$nameBase ($i)"
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, candidateName)
                        try {
                            fileUri = contentResolver.insert(collection, values)
                        } catch (e: Exception) {
                            insertFailureMessage = "${e.javaClass.simpleName}: ${e.message}"
                        }
                        if (fileUri != null) break
                    }
                }
                // After the first insert and all 99 retries fail, no row exists, so this throws
                // before the cleanup block and reports the last failure with the target name, path
                // and type.
                val insertedUri = fileUri ?: throw Exception(
                    "MEDIASTORE_INSERT_FAILED $insertFailureMessage file=$resolvedName path=$targetRelativePath mime=$resolvedMime"
                )

                // Everything from here runs inside a try whose catch deletes the inserted row, so
                // a failed copy, finalize or verify leaves no pending or empty item behind.
                try {
                    // Open streams to copy file bytes
                    contentResolver.openOutputStream(insertedUri, "w")?.use { outputStream ->
                        FileInputStream(sourceFile).use { inputStream ->
                            val bytesCopied = inputStream.copyTo(outputStream)
                            outputStream.flush()
                            // A copy of zero bytes counts as failure, so an empty source file
                            // cannot be saved on this path.
                            if (bytesCopied <= 0L) {
                                throw Exception("MEDIASTORE_WRITE_FAILED Zero bytes written to MediaStore URI: $insertedUri")
                            }
                        }
                    } ?: throw Exception("MEDIASTORE_OUTPUT_STREAM_FAILED uri=$insertedUri")

                    // 3. Release pending status (makes file visible globally).
                    val finalizeValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.IS_PENDING, 0)
                    }
                    try {
                        contentResolver.update(insertedUri, finalizeValues, null, null)
                    } catch (e: Exception) {
                        if (e.message?.startsWith("MEDIASTORE_FINALIZE_FAILED") == true) throw e
                        // Finalize errors get the MEDIASTORE_FINALIZE_FAILED prefix so the caller
                        // can tell which stage failed.
                        throw Exception("MEDIASTORE_FINALIZE_FAILED ${e.javaClass.simpleName}: ${e.message}")
                    }

                    // 4. Verify: row exists, not pending, and has real size.
                    var rowExists = false
                    var rowPending = false
                    var rowSize = 0L
                    // Starts as the requested name but is replaced by the name the provider
                    // actually stored, which the scan below needs to find the file.
                    var rowName = resolvedName
                    contentResolver.query(
                        insertedUri,
                        arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING),
                        null, null, null
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            rowExists = true
                            val sizeIdx = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                            // A missing or null column leaves size 0 and not pending, so the
                            // checks below fall through to the descriptor size and row checks.
                            rowSize = if (sizeIdx != -1 && !cursor.isNull(sizeIdx)) cursor.getLong(sizeIdx) else 0L
                            val pendingIdx = cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)
                            rowPending = if (pendingIdx != -1 && !cursor.isNull(pendingIdx)) cursor.getInt(pendingIdx) != 0 else false
                            val nameIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                            if (nameIdx != -1 && !cursor.isNull(nameIdx)) rowName = cursor.getString(nameIdx)
                        }
                    }
                    if (rowPending) {
                        throw Exception("MEDIASTORE_FINALIZE_FAILED IS_PENDING still set uri=$insertedUri")
                    }
                    // Fallback to file descriptor size if the SIZE column was not populated.
                    if (rowSize <= 0L) {
                        // A null descriptor also yields 0, which fails verification below.
                        rowSize = contentResolver.openFileDescriptor(insertedUri, "r")?.use { it.statSize } ?: 0L
                    }
                    // A row that is missing, or whose size is still 0 after the fallback, fails
                    // here and the catch deletes it.
                    if (!rowExists || rowSize <= 0L) {
                        throw Exception("MEDIASTORE_VERIFY_FAILED row=$rowExists size=$rowSize uri=$insertedUri")
                    }

                    // Scan the public file path and broadcast a rescan of the row URI.
                    // All best-effort: the MediaStore row above is already verified.
                    try {
                        // Builds the expected on-disk path from the relative path and stored name,
                        // and scans only if that file is visible there.
                        val probe = Environment.getExternalStoragePublicDirectory(targetRelativePath)
                        val checkFile = File(probe, rowName)
                        if (checkFile.exists()) {
                            MediaScannerConnection.scanFile(context, arrayOf(checkFile.absolutePath), arrayOf(resolvedMime), null)
                        }
                    } catch (_: Exception) {
                    }
                    try {
                        val rescan = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        rescan.data = insertedUri
                        context.sendBroadcast(rescan)
                    } catch (_: Exception) {
                    }
                    // The content URI of the verified row is the result on this branch.
                    return insertedUri.toString()
                } catch (e: Exception) {
                    // Remove any partial row if a step above failed, then rethrow.
                    try { contentResolver.delete(insertedUri, null, null) } catch (_: Exception) {}
                    throw e
                }
            } else {
                // Legacy storage fallback (Android 9 and lower)
                val storageDir = when (resourceType.lowercase()) {
                    "video" -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                    "audio" -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                    "image" -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    else -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                }
                // relativePath is not used on this path. isPrivate writes straight into the public
                // directory, and otherwise the NortaVio subfolder is used.
                val targetDir = if (isPrivate) storageDir else File(storageDir, "NortaVio")
                // If creating the folder fails, opening the output stream below throws.
                if (!targetDir.exists()) {
                    targetDir.mkdirs()
                }

                var destFile = File(targetDir, resolvedName)
                // The same numbering scheme as the MediaStore branch, but chosen by probing the
                // disk for an unused name from (1) to (99) instead of by insert failure.
                if (destFile.exists()) {
                    val namePart = resolvedName.substringBeforeLast(".")
                    val extPart = resolvedName.substringAfterLast('.', "")
                    var index = 1
                    while (index < 100) {
                        val candidate = if (extPart.isNotBlank()) {
                            File(targetDir, "$namePart ($index).$extPart")
                        } else {
                            File(targetDir, "$namePart ($index)")
                        }
                        if (!candidate.exists()) {
                            destFile = candidate
                            break
                        }
                        index++
                    }
                }

                // Both streams are closed by use even if the copy throws.
                FileInputStream(sourceFile).use { input ->
                    FileOutputStream(destFile).use { output ->
                        input.copyTo(output)
                        output.flush()
                    }
                }

                // Existence and non-zero length are the only checks here, so an empty source file
                // ends in this exception.
                if (!destFile.exists() || destFile.length() <= 0L) {
                    throw Exception("Failed to write legacy storage destination file: ${destFile.absolutePath}")
                }

                // Trigger a media scan so the file is indexed
                MediaScannerConnection.scanFile(context, arrayOf(destFile.absolutePath), arrayOf(resolvedMime), null)
                // Returns a file URI, unlike the content URI of the branch above, so callers
                // receive either form depending on API level.
                return Uri.fromFile(destFile).toString()
            }
        }
    }
}
