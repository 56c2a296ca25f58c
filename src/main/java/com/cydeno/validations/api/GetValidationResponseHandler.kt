/*
 * Turns one HTTP status and body into a callback call: 2xx bodies are decoded as
 * ValidationDetailResponse for onSuccess, and other statuses go to onFailure with the raw body.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.ValidationDetailResponse

/**
 * Internal helper for handling get validation HTTP responses on the callback (Java) path.
 */
internal class GetValidationResponseHandler(
    private val statusCode: Int,
    private val responseBody: String,
    private val callback: ValidationsCallback<ValidationDetailResponse, String>,
) {
    fun handle() {
        if (statusCode in 200..299) {
            try {
                // Uses the shared Json instance from ValidationsApiJavaHelper, so that instance's
                // configuration decides how this body is read.
                val response = ValidationsApiJavaHelper.json.decodeFromString(ValidationDetailResponse.serializer(), responseBody)
                callback.onSuccess(response)
            } catch (e: Exception) {
                callback.onError(Exception("Failed to parse response", e))
            }
        } else {
            callback.onFailure(statusCode, responseBody)
        }
    }
}
