/*
 * Turns one HTTP status and body into a callback call: 2xx bodies are decoded as
 * ValidationCreateResponse for onSuccess, and other statuses go to onFailure with the raw body.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.ValidationCreateResponse

/**
 * Internal helper for handling create validation HTTP responses on the callback (Java) path.
 */
internal class CreateValidationResponseHandler(
    private val statusCode: Int,
    private val responseBody: String,
    private val callback: ValidationsCallback<ValidationCreateResponse, String>,
) {
    fun handle() {
        // The range is inclusive, so 200 and 299 are decoded, while 300 goes to onFailure without
        // parsing.
        if (statusCode in 200..299) {
            try {
                val response = ValidationsApiJavaHelper.json.decodeFromString(ValidationCreateResponse.serializer(), responseBody)
                callback.onSuccess(response)
            } catch (e: Exception) {
                callback.onError(Exception("Failed to parse response", e))
            }
        } else {
            callback.onFailure(statusCode, responseBody)
        }
    }
}
