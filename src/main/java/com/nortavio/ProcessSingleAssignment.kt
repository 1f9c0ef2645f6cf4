/*
 * Takes one assignment JSON object, downloads its file, checks it and saves it to the public
 * MediaStore, then acknowledges the delivery to the backend, returning an AssignmentOutcome that
 * says whether it succeeded, whether a retry is worthwhile and at which stage it stopped. Control
 * runs in this order: field extraction, lock, install check, ledger short-cut, URL resolution,
 * download, payload and hash checks, MediaStore save, saved-record write and acknowledgement. The
 * ledger prefs, the shared activeAssignmentLocks map and the saved-assignment record let repeated
 * or concurrent calls for the same assignment skip work already done. Every failure path that owns
 * the temp file deletes it before returning.
 */
package com.nortavio

import android.content.SharedPreferences
import android.util.Log
import com.nortavio.PrivateResourceDownloadWorker.AssignmentOutcome
import org.json.JSONObject
import java.io.IOException

/**
 * Runs as an extension on the worker so it can use appContext, runAttemptCount, track and the
 * worker's download and ack helpers; retry caps below compare runAttemptCount against small
 * limits, so the same failure can be retryable on an early attempt and final on a later one.
 */
internal fun PrivateResourceDownloadWorker.processSingleAssignment(
        item: JSONObject,
        installUuid: String,
        ledgerPrefs: SharedPreferences,
        flutterPrefs: SharedPreferences
    ): AssignmentOutcome {
        // Each field tries several payload keys in turn; for {"id":"a1"} alone, assignmentId and
        // resourceId both become "a1", while {"assignment_id":"a2","resource_id":"r9"} gives a2
        // and r9.
        val assignmentId = item.optString("id").ifBlank { item.optString("assignment_id") }
        val resourceId = item.optString("resource_id").ifBlank { item.optString("id") }
        // The defaults here apply only when the key is absent; a key present with an empty value
        // yields an empty string instead.
        val title = item.optString("title", "Private Learning Resource")
        val resourceType = item.optString("resource_type", "image").lowercase()
        val mimeType = item.optString("mime_type", "application/octet-stream")
        
        // The first non-blank of four URL keys wins; if all are blank the result is the "url"
        // value, possibly empty, which is rejected later rather than here.
        val rawUrl = item.optString("download_url").takeIf { it.isNotBlank() }
            ?: item.optString("file_path").takeIf { it.isNotBlank() }
            ?: item.optString("public_url").takeIf { it.isNotBlank() }
            ?: item.optString("url")

        // Falls back to an empty string when no hash key has a value, which later routes to the
        // hash-unavailable path instead of a mismatch.
        val sha256 = item.optString("delivery_sha256").takeIf { it.isNotBlank() }
            ?: item.optString("resource_sha256").takeIf { it.isNotBlank() }
            ?: item.optString("sha256").takeIf { it.isNotBlank() }
            ?: item.optString("hash").takeIf { it.isNotBlank() } ?: ""
        val finalSha256 = sha256.trim()

        val sentFilename = item.optString("sent_filename").takeIf { it.isNotBlank() }
            ?: item.optString("original_filename", "resource")

        // A blank target means the assignment is not bound to one install.
        val targetInstallUuid = item.optString("target_install_uuid").takeIf { it.isNotBlank() }
            ?: item.optString("install_id")

        // Without an id there is nothing to lock or record, so this is a final failure with no
        // retry.
        if (assignmentId.isBlank()) {
            Log.w("PrivateResourceWorker", "Skipping item with missing assignmentId")
            return AssignmentOutcome(
                ok = false,
                retry = false,
                stage = "ASSIGNMENT_NOT_FOUND",
                errorMessage = "assignment_id missing from payload"
            )
        }

        // putIfAbsent returns the earlier value when another caller already holds the id, so only
        // the first caller proceeds; this early return sits outside the try, so the finally never
        // releases a lock this call does not own.
        if (PrivateResourceDownloadWorker.activeAssignmentLocks.putIfAbsent(assignmentId, true) != null) {
            Log.d("PrivateResourceWorker", "Assignment $assignmentId is already being processed by another thread. Skipping.")
            // Reported as ok so a concurrent duplicate is not counted as a failure.
            return AssignmentOutcome(
                ok = true,
                retry = false,
                stage = "ALREADY_PROCESSING",
                errorMessage = "already processing"
            )
        }

        try {
            // Only a non-blank target that differs from this install is refused; blank targets
            // pass for any install.
            if (targetInstallUuid.isNotBlank() && targetInstallUuid != installUuid) {
                return AssignmentOutcome(
                    ok = false,
                    retry = false,
                    stage = "TARGET_UUID_MISMATCH",
                    errorMessage = "target_install_uuid=$targetInstallUuid native_install_uuid=$installUuid",
                    safeDetails = "assignment_id=$assignmentId"
                )
            }

            val existingEntry = getLedgerEntry(ledgerPrefs, assignmentId)
            val existingUri = existingEntry?.optString("media_store_uri") ?: ""
            val ledgerState = existingEntry?.optString("state") ?: ""
            val ledgerAckState = existingEntry?.optString("ack_state") ?: ""

            // Both a saved or acknowledged ledger state and a still-valid MediaStore row are
            // needed; if the file was removed the code falls through and downloads again.
            if ((ledgerState == "MEDIA_SAVED" || ledgerState == "ACKNOWLEDGED") && verifyMediaStoreUri(appContext, existingUri)) {
                Log.i("PrivateResourceWorker", "Assignment $assignmentId already has a verified MediaStore file. ACK-only if needed.")
                if (ledgerAckState != "ACKNOWLEDGED") {
                    track(assignmentId, "ACK_START", null, "retry existing save")
                    // The acknowledgement reuses the stored size and hash, sending a null hash
                    // when the ledger has none.
                    val commitBytesRetry = existingEntry?.optLong("file_size", 0L) ?: 0L
                    val commitShaRetry = existingEntry?.optString("sha256")?.takeIf { it.isNotBlank() }
                    val ackResult = sendBackendAck(
                        assignmentId,
                        installUuid,
                        resourceId,
                        existingUri,
                        commitBytesRetry,
                        commitShaRetry
                    )
                    if (ackResult.ok) {
                        track(assignmentId, "ACK_SUCCESS", details = mapOf("http_status" to ackResult.status, "mediastore_uri" to existingUri))
                        updateLedgerAckState(ledgerPrefs, assignmentId, "ACKNOWLEDGED")
                        markDeliveredInFlutterPrefs(flutterPrefs, assignmentId, resourceId)
                        return AssignmentOutcome(
                            ok = true,
                            retry = false,
                            stage = "SAVED_TO_GALLERY",
                            errorMessage = "ack of existing file",
                            safeDetails = "http_status=${ackResult.status} uri=$existingUri"
                        )
                    } else {
                        // The file is already saved, so only the acknowledgement is repeated, and
                        // it stays retryable with no attempt cap.
                        return AssignmentOutcome(
                            ok = false,
                            retry = true,
                            stage = "BACKEND_ACK_FAILED",
                            errorMessage = ackResult.error ?: "HTTP ${ackResult.status}",
                            safeDetails = "http_status=${ackResult.status} uri=$existingUri"
                        )
                    }
                }

                // Reached when the ledger already shows ACKNOWLEDGED, so no network call is made.
                return AssignmentOutcome(
                    ok = true,
                    retry = false,
                    stage = "SAVED_TO_GALLERY",
                    errorMessage = "existing verified file",
                    safeDetails = "assignment_id=$assignmentId uri=$existingUri saved_size=${existingEntry?.optLong("file_size", 0L) ?: 0L}"
                )
            }

            // Literal "null" or "undefined" text is treated the same as an empty URL.
            if (rawUrl.isBlank() || rawUrl.equals("null", ignoreCase = true) || rawUrl.equals("undefined", ignoreCase = true)) {
                return AssignmentOutcome(
                    ok = false,
                    retry = false,
                    stage = "DOWNLOAD_URL_MISSING",
                    errorMessage = "download_url and file_path are empty",
                    safeDetails = "assignment_id=$assignmentId resource_id=$resourceId"
                )
            }

            // A null result means the URL was rejected, which is final.
            val finalUrl = resolveBinaryUrl(rawUrl)
            if (finalUrl == null) {
                return AssignmentOutcome(
                    ok = false,
                    retry = false,
                    stage = "DOWNLOAD_URL_INVALID",
                    errorMessage = "Refusing non-binary URL",
                    safeDetails = "raw=$rawUrl assignment_id=$assignmentId"
                )
            }

            // The name is built from the raw URL, not the resolved one.
            val finalFileName = buildSafeFileName(title, sentFilename, resourceId, resourceType, rawUrl)
            val targetRelativePath = relativePathFor(resourceType)

            track(assignmentId, "FILE_DOWNLOAD_START", details = mapOf(
                "assignment_id" to assignmentId,
                "resource_id" to resourceId,
                "download_url" to finalUrl,
                "resource_type" to resourceType,
                "mime_type" to mimeType,
                "sent_filename" to sentFilename,
                "expected_sha256" to finalSha256
            ))

            // Download Step
            val download = downloadBinary(
                finalUrl,
                finalFileName
            )
            val tempFile = download.tempFile

            // Any missing, empty or non-200 download is a failure; the temp file is removed first
            // so no partial file is left.
            if (tempFile == null || !tempFile.exists() || tempFile.length() == 0L || download.status != 200) {
                tempFile?.delete()
                // The first match wins: an error mentioning "create", then "write", then a 200
                // with zero bytes, else an HTTP failure; for example a 404 with no error text
                // becomes DOWNLOAD_HTTP_FAILED.
                val stage = if (download.error?.contains("create", true) == true) "TEMP_FILE_CREATE_FAILED" else if (download.error?.contains("write", true) == true) "TEMP_FILE_WRITE_FAILED" else if (download.status == 200 && download.bytes == 0L) "TEMP_FILE_EMPTY" else "DOWNLOAD_HTTP_FAILED"
                // Retry covers status 0, 408, 429, any 5xx, or an error text isTransientMessage
                // accepts, and only while runAttemptCount is under 5; a 503 on attempt 2 retries,
                // on attempt 5 it does not.
                val retry = (download.status == 0 || download.status == 408 || download.status == 429 || download.status >= 500 || isTransientMessage(download.error)) && runAttemptCount < 5
                return AssignmentOutcome(
                    ok = false,
                    retry = retry,
                    stage = stage,
                    errorMessage = download.error ?: "status=${download.status} bytes=${download.bytes}",
                    safeDetails = "download_url=$finalUrl http_status=${download.status} content_type=${download.contentType} content_length=${download.contentLength} bytes=${download.bytes}"
                )
            }

            track(assignmentId, "FILE_DOWNLOAD_HTTP_SUCCESS", details = mapOf(
                "download_url" to download.finalUrl,
                "http_status" to download.status,
                "content_type" to download.contentType,
                "content_length" to download.contentLength,
                "bytes" to download.bytes,
                "temp_file" to tempFile.absolutePath,
                "temp_size" to tempFile.length()
            ))

            // Validate Payload
            val payloadError = validateMediaPayload(tempFile, resourceType, download.contentType)
            // A rejected body is never retried, since the same URL is expected to return the same
            // content.
            if (payloadError != null) {
                val ct = download.contentType.lowercase()
                val rejectStage = when {
                    // The response content type is checked before the validator's own code, so an
                    // HTML or JSON error page is always reported as CONTENT_TYPE_INVALID.
                    ct.contains("html") || ct.contains("json") || ct.startsWith("text/") -> "CONTENT_TYPE_INVALID"
                    payloadError == "DOWNLOAD_BODY_INVALID" -> "DOWNLOAD_BODY_INVALID"
                    else -> "FILE_SIGNATURE_INVALID"
                }
                tempFile.delete()
                return AssignmentOutcome(
                    ok = false,
                    retry = false,
                    stage = rejectStage,
                    errorMessage = "content_type=${download.contentType} bytes=${download.bytes}",
                    safeDetails = "download_url=${download.finalUrl} resource_type=$resourceType"
                )
            }

            // Verify integrity
            val actualSha256 = calculateSha256(tempFile)
            // The expected hash is enforced only when it is exactly 64 hex characters; a
            // 63-character or empty value skips the check and is only tracked.
            val expectedShaValid = finalSha256.matches(Regex("^[0-9a-fA-F]{64}$"))
            
            if (expectedShaValid) {
                // A blank actual hash with a valid expected one retries only on attempts 0 and 1.
                if (actualSha256.isBlank()) {
                    tempFile.delete()
                    return AssignmentOutcome(
                        ok = false,
                        retry = runAttemptCount < 2,
                        stage = "SHA256_MISMATCH",
                        errorMessage = "actual hash could not be calculated",
                        safeDetails = "expected=$finalSha256 actual= bytes=${download.bytes} url=${download.finalUrl}"
                    )
                }
                
                // Case is ignored, so an uppercase expected hash matches the lowercase or
                // uppercase computed value.
                if (!actualSha256.equals(finalSha256, ignoreCase = true)) {
                    val mismatchDetails = "expected=$finalSha256 actual=$actualSha256 bytes=${download.bytes} url=${download.finalUrl}"
                    Log.e("PrivateResourceWorker", "SHA256_MISMATCH $mismatchDetails")
                    tempFile.delete()
                    return AssignmentOutcome(
                        ok = false,
                        retry = false,
                        stage = "SHA256_MISMATCH",
                        errorMessage = mismatchDetails,
                        safeDetails = mismatchDetails
                    )
                }
                
                track(assignmentId, "INTEGRITY_PASSED", details = mapOf("expected_sha256" to finalSha256, "actual_sha256" to actualSha256, "bytes" to download.bytes))
            } else {
                // Records why the check was skipped and still logs the computed hash so it can be
                // compared later.
                track(assignmentId, "INTEGRITY_HASH_UNAVAILABLE", reason = if (finalSha256.isBlank()) "delivery hash absent" else "delivery hash is not 64 hex chars", details = mapOf("expected_sha256" to (if (finalSha256.isBlank()) "absent" else finalSha256), "actual_sha256" to actualSha256, "bytes" to download.bytes))
            }

            // MediaStore Saving Step
            val existingCheck = PrivateResourceDownloadWorker.readSavedAssignment(appContext, assignmentId)
            // Checked again after downloading so a save recorded in the meantime is not written a
            // second time; the fresh temp file is discarded.
            if (existingCheck["saved"] == true) {
                tempFile.delete()
                return AssignmentOutcome(
                    ok = true,
                    retry = false,
                    stage = "SAVED_TO_GALLERY",
                    errorMessage = "existing verified file",
                    safeDetails = "assignment_id=$assignmentId uri=${existingCheck["uri"]} saved_size=${existingCheck["file_size"]}"
                )
            }

            track(assignmentId, "MEDIASTORE_SAVE_START", details = mapOf(
                "filename" to finalFileName,
                "relative_path" to targetRelativePath,
                "resource_type" to resourceType,
                "mime_type" to mimeType,
                "temp_size" to tempFile.length()
            ))

            // Any exception from the save is turned into a stage by matching its text.
            val savedUri = try {
                MediaStorePlugin.saveFileToPublicMediaStore(
                    appContext,
                    tempFile.absolutePath,
                    finalFileName,
                    mimeType,
                    resourceType,
                    relativePath = targetRelativePath
                )
            } catch (e: Exception) {
                // The class name is prefixed so the checks below can match "SecurityException" or
                // "IOException" in the text as well as by type.
                val exceptionMsg = "${e.javaClass.simpleName}: ${e.message}"
                Log.e("PrivateResourceWorker", "MediaStore injection error: $exceptionMsg", e)
                tempFile.delete()
                
                // Branches are tested in order and the first match wins; "IOException: insert
                // failed" becomes MEDIASTORE_INSERT_FAILED even though it also names an
                // IOException, and unmatched text falls back to MEDIASTORE_WRITE_FAILED.
                val failStage = when {
                    exceptionMsg.contains("MEDIASTORE_INSERT_FAILED") || exceptionMsg.contains("insert", true) -> "MEDIASTORE_INSERT_FAILED"
                    exceptionMsg.contains("MEDIASTORE_OUTPUT_STREAM_FAILED") || exceptionMsg.contains("output stream", true) -> "MEDIASTORE_OUTPUT_STREAM_FAILED"
                    exceptionMsg.contains("MEDIASTORE_FINALIZE_FAILED") || exceptionMsg.contains("IS_PENDING", true) -> "MEDIASTORE_FINALIZE_FAILED"
                    exceptionMsg.contains("MEDIASTORE_VERIFY_FAILED") || exceptionMsg.contains("verification", true) -> "MEDIASTORE_VERIFY_FAILED"
                    exceptionMsg.contains("MEDIASTORE_WRITE_FAILED") || exceptionMsg.contains("Zero bytes", true) -> "MEDIASTORE_WRITE_FAILED"
                    else -> "MEDIASTORE_WRITE_FAILED"
                }

                // Security and IO errors or transient text stay retryable only while
                // runAttemptCount is below 3.
                return AssignmentOutcome(
                    ok = false,
                    retry = runAttemptCount < 3 && (isTransientMessage(exceptionMsg) || exceptionMsg.contains("SecurityException") || exceptionMsg.contains("IOException") || e is SecurityException || e is IOException),
                    stage = failStage,
                    errorMessage = exceptionMsg,
                    safeDetails = "filename=$finalFileName relative_path=$targetRelativePath bytes=${download.bytes}"
                )
            }

            // The length is read before deleting the temp file so it can serve as a fallback size
            // below.
            val tempLength = tempFile.length()
            tempFile.delete()

            // An empty URI is treated as an insert failure and retried only on attempts 0 and 1.
            if (savedUri.isBlank()) {
                return AssignmentOutcome(
                    ok = false,
                    retry = runAttemptCount < 2,
                    stage = "MEDIASTORE_INSERT_FAILED",
                    errorMessage = "MediaStore URI returned empty",
                    safeDetails = "filename=$finalFileName"
                )
            }

            // The row must exist with a non-zero size before it is recorded or acknowledged.
            if (!verifyMediaStoreUri(appContext, savedUri)) {
                return AssignmentOutcome(
                    ok = false,
                    retry = runAttemptCount < 2,
                    stage = "MEDIASTORE_VERIFY_FAILED",
                    errorMessage = "Saved row missing or size is 0",
                    safeDetails = "uri=$savedUri filename=$finalFileName relative_path=$targetRelativePath"
                )
            }

            val sizeFromQuery = queryMediaStoreSize(savedUri)
            // Prefers the size MediaStore reports; when the query returns 0, the temp file length,
            // for example 52,400 bytes, is used instead.
            val savedBytes = if (sizeFromQuery > 0L) sizeFromQuery else tempLength

            track(assignmentId, "MEDIASTORE_SAVE_SUCCESS", details = mapOf(
                "uri" to savedUri,
                "filename" to finalFileName,
                "relative_path" to targetRelativePath,
                "saved_size" to savedBytes
            ))

            // Stored as ACK_PENDING before the acknowledgement is sent, so a failed
            // acknowledgement still leaves the saved URI and hash on record.
            PrivateResourceDownloadWorker.recordSavedAssignment(
                appContext,
                assignmentId,
                resourceId,
                savedUri,
                savedBytes,
                finalFileName,
                targetRelativePath,
                actualSha256,
                "ACK_PENDING"
            )

            // Backend ACK Step
            track(assignmentId, "ACK_START")
            // Sends the hash computed from the downloaded bytes, not the one in the payload.
            val commitRes = sendBackendAck(
                assignmentId,
                installUuid,
                resourceId,
                savedUri,
                savedBytes,
                actualSha256
            )

            // On success the ledger and the Flutter prefs are both updated so the assignment shows
            // as delivered.
            if (commitRes.ok) {
                track(assignmentId, "ACK_SUCCESS", details = mapOf("http_status" to commitRes.status, "uri" to savedUri, "saved_size" to savedBytes))
                updateLedgerAckState(ledgerPrefs, assignmentId, "ACKNOWLEDGED")
                markDeliveredInFlutterPrefs(flutterPrefs, assignmentId, resourceId)
                return AssignmentOutcome(
                    ok = true,
                    retry = false,
                    stage = "SAVED_TO_GALLERY",
                    errorMessage = "saved and acknowledged",
                    safeDetails = "uri=$savedUri filename=$finalFileName relative_path=$targetRelativePath saved_size=$savedBytes ack_http=${commitRes.status} actual_sha256=$actualSha256"
                )
            } else {
                // The file is saved but the backend has not confirmed, so this stays retryable
                // with no attempt cap.
                return AssignmentOutcome(
                    ok = false,
                    retry = true,
                    stage = "BACKEND_ACK_FAILED",
                    errorMessage = commitRes.error ?: "HTTP ${commitRes.status}",
                    safeDetails = "http_status=${commitRes.status} uri=$savedUri saved_size=$savedBytes"
                )
            }
        } catch (error: Exception) {
            // Any other exception is retried only when isTransientMessage accepts its message and
            // runAttemptCount is under 5.
            Log.e("PrivateResourceWorker", "processSingleAssignment failed", error)
            return AssignmentOutcome(
                ok = false,
                retry = isTransientMessage(error.message) && runAttemptCount < 5,
                stage = "UNKNOWN_FALSE_RETURN",
                errorMessage = "${error.javaClass.simpleName}: ${error.message}",
                safeDetails = "assignment_id=$assignmentId"
            )
        } finally {
            // Runs on every exit after the lock was taken, including early returns, so the id can
            // be processed again later.
            PrivateResourceDownloadWorker.activeAssignmentLocks.remove(assignmentId)
        }
    }
