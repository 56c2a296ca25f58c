/*
 * Turns an HTTP status and body into one callback result. A 2xx body is decoded as
 * FileUploadResponse, and any other status goes to onFailure unchanged.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.FileUploadResponse

internal fun handleUploadReferenceFaceResponse(
    statusCode: Int,
    responseBody: String,
    callback: ValidationsCallback<FileUploadResponse, String>,
) {
    if (statusCode in 200..299) {
        try {
            val uploadResponse = ValidationsApiJavaHelper.json.decodeFromString<FileUploadResponse>(responseBody)
            callback.onSuccess(uploadResponse)
        } catch (parseException: Exception) {
            // A 2xx response with an undecodable body becomes onError, and the parse error is kept
            // as the cause.
            callback.onError(Exception("Failed to parse upload response", parseException))
        }
    } else {
        callback.onFailure(statusCode, responseBody)
    }
}
