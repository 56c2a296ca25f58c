/*
 * Reports why polling stopped after repeated errors, preferring the last exception over the last
 * status response.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.ValidationDetailResponse

internal fun reportPollingFailure(
    callback: ValidationsCallback<ValidationDetailResponse, String>,
    lastException: Exception?,
    lastStatusCode: Int,
    lastResponseBody: String?,
) {
    if (lastException != null) {
        // Wraps the exception so the original stays available as the cause.
        callback.onError(Exception("Too many consecutive errors occurred", lastException))
    } else {
        callback.onFailure(lastStatusCode, lastResponseBody)
    }
}
