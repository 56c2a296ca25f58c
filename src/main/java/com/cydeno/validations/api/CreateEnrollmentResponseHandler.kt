/*
 * Turns one HTTP status and body into a callback call: 2xx bodies are decoded as
 * EnrollmentResponse for onSuccess, and other statuses go to onFailure with the raw body.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.EnrollmentResponse

/**
 * Internal helper for handling create enrollment HTTP responses on the callback (Java) path.
 */
internal class CreateEnrollmentResponseHandler(
    private val statusCode: Int,
    private val responseBody: String,
    private val callback: ValidationsCallback<EnrollmentResponse, String>,
) {
    fun handle() {
        if (statusCode in 200..299) {
            try {
                val response = ValidationsApiJavaHelper.json.decodeFromString(EnrollmentResponse.serializer(), responseBody)
                // This call sits inside the try, so an exception thrown by onSuccess is also
                // reported through onError.
                callback.onSuccess(response)
            } catch (e: Exception) {
                callback.onError(Exception("Failed to parse response", e))
            }
        } else {
            callback.onFailure(statusCode, responseBody)
        }
    }
}
