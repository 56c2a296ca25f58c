/*
 * Decodes an upload response body with the shared json instance and reports the result, routing
 * any failure to onError.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.FileUploadResponse

internal fun reportUploadParsed(
    responseBody: String,
    callback: ValidationsCallback<FileUploadResponse, String>,
) {
    try {
        val response =
            ValidationsApiJavaHelper.json.decodeFromString(
                FileUploadResponse.serializer(),
                responseBody,
            )
        // This call sits inside the try, so an exception thrown by onSuccess also reaches onError
        // as a parse failure.
        callback.onSuccess(response)
    } catch (parseException: Exception) {
        callback.onError(Exception("Failed to parse upload response", parseException))
    }
}
