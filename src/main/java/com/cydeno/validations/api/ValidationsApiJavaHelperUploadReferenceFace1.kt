package com.cydeno.validations.api

import android.content.ContentResolver
import android.net.Uri
import com.cydeno.validations.models.FileUploadResponse
import com.cydeno.validations.platform.createPlatformFileHandle
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Status and body are read before switching to Main, so only the callbacks run on the main thread,
 * never the network read.
 */
private suspend fun ValidationsApiJavaHelper.uploadReferenceFace(
    contentResolver: ContentResolver, 
    uri: Uri, 
    uploadUrl: String, 
    contentType: String, 
    callback: ValidationsCallback<FileUploadResponse, String>
) {
    try {
        val fileHandle = createPlatformFileHandle(contentResolver, uri, null)
        val response = enrollmentsApi.uploadReferenceFace(uploadUrl, fileHandle, contentType)
        val statusCode = response.status.value
        val responseBody = response.bodyAsText()
        withContext(Dispatchers.Main) {
            when (statusCode) {
                // Only 200 and 204 count as success; any other status goes to onFailure with the
                // raw body.
                200, 204 -> {
                    callback.onSuccess(FileUploadResponse(success = true))
                }
                else -> {
                    callback.onFailure(statusCode, responseBody)
                }
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            callback.onError(e)
        }
    }
}
