/*
 * Turns one HTTP status and body into a callback call: 2xx bodies are decoded as
 * ImageEvaluationResponse for onSuccess, and other statuses go to onFailure with the raw body.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.ImageEvaluationResponse

/**
 * Internal helper for handling evaluate image HTTP responses on the callback (Java) path.
 */
internal class EvaluateImageResponseHandler(
    private val statusCode: Int,
    private val responseBody: String,
    private val callback: ValidationsCallback<ImageEvaluationResponse, String>,
) {
    fun handle() {
        if (statusCode in 200..299) {
            try {
                val response = ValidationsApiJavaHelper.json.decodeFromString(ImageEvaluationResponse.serializer(), responseBody)
                callback.onSuccess(response)
            } catch (e: Exception) {
                // Errors from decoding, and any exception thrown by onSuccess inside this try,
                // reach onError wrapped with the original as the cause.
                callback.onError(Exception("Failed to parse evaluation response", e))
            }
        } else {
            callback.onFailure(statusCode, responseBody)
        }
    }
}
