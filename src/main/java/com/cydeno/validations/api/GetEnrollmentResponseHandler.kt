/*
 * Turns one HTTP status and body into a callback call: 2xx bodies are decoded as
 * EnrollmentStatusResponse for onSuccess, and other statuses go to onFailure with the raw body.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.EnrollmentStatusResponse

/**
 * Internal helper for handling get enrollment HTTP responses on the callback (Java) path.
 */
internal class GetEnrollmentResponseHandler(
    private val statusCode: Int,
    private val responseBody: String,
    private val callback: ValidationsCallback<EnrollmentStatusResponse, String>,
) {
    fun handle() {
        if (statusCode in 200..299) {
            try {
                val response = ValidationsApiJavaHelper.json.decodeFromString(EnrollmentStatusResponse.serializer(), responseBody)
                callback.onSuccess(response)
            } catch (e: Exception) {
                callback.onError(Exception("Failed to parse response", e))
            }
        } else {
            // Non-2xx statuses skip decoding entirely; a 404, for example, hands the body string
            // to onFailure unchanged.
            callback.onFailure(statusCode, responseBody)
        }
    }
}
