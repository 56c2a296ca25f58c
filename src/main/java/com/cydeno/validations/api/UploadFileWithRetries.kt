/*
 * Uploads a file's bytes to a URL with up to three attempts and capped exponential backoff, then
 * reports the outcome through a callback on Dispatchers.Main. The size check and the read happen
 * once, and every attempt reuses the same byte array. A 2xx or 4xx response ends the loop at once.
 * Other statuses and thrown exceptions are recorded and retried, and every exit ends in a call to
 * one of the report helpers.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.FileUploadResponse
import io.ktor.client.statement.bodyAsText
import java.io.File
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun ValidationsApiJavaHelper.uploadFileWithRetries(
    file: File,
    uploadUrl: String,
    contentType: String,
    callback: ValidationsCallback<FileUploadResponse, String>
) {
    try {
        // Validate file size before attempting upload
        val fileSize = file.length()
        // The size is checked before reading, so an oversized file is never loaded. The exception
        // goes to the outer catch and reportUploadError and is not retried. The MB figure uses
        // integer division, so a 157,810,688-byte file shows as 150.
        if (fileSize > ValidationsApiJavaHelper.MAX_FILE_SIZE_BYTES) {
            throw IllegalArgumentException("File size (${fileSize / (1024 * 1024)}MB) exceeds maximum allowed size (150MB)")
        }

        val fileData = file.readBytes()
        val maxRetries = 3
        // Only the latest failure of each kind is kept. A 503 on attempt 0 followed by a thrown
        // error on attempt 1 reports both the exception and 503.
        var lastException: Exception? = null
        var lastStatusCode = 0
        var lastResponseBody = ""

        for (attempt in 0 until maxRetries) {
            try {
                val response = validationsApi.uploadFile(uploadUrl, fileData, contentType)
                val statusCode = response.status.value
                val responseBody = response.bodyAsText()

                if (statusCode in 200..299) {
                    withContext(Dispatchers.Main) {
                        reportUploadParsed(responseBody, callback)
                    }
                    return
                } else if (statusCode in 400..499) {
                    // Client errors (4xx) are not retried
                    withContext(Dispatchers.Main) {
                        reportUploadStatusFailure(callback, statusCode, responseBody)
                    }
                    return
                } else {
                    // Any other status - retry
                    lastStatusCode = statusCode
                    lastResponseBody = responseBody
                }
            } catch (e: Exception) {
                lastException = e
            }

            // Exponential backoff, capped at 4s
            if (attempt < maxRetries - 1) {
                // The base delay doubles per attempt: base for attempt 0 and 2×base for attempt 1.
                // No wait follows attempt 2.
                val baseDelay = ValidationsApiJavaHelper.UPLOAD_BASE_DELAY_MS * 2.0.pow(attempt.toDouble()).toLong()
                delay(minOf(baseDelay, ValidationsApiJavaHelper.UPLOAD_MAX_DELAY_MS))
            }
        }

        // All retries exhausted
        withContext(Dispatchers.Main) {
            reportUploadFailure(callback, lastException, lastStatusCode, lastResponseBody)
        }

    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            reportUploadError(callback, e)
        }
    }
}
