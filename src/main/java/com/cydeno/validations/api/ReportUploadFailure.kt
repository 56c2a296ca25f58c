/*
 * Reports an upload's last outcome: a recorded exception goes unwrapped to onError, otherwise the
 * status code and possibly null body go to onFailure.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.FileUploadResponse

internal fun reportUploadFailure(
    callback: ValidationsCallback<FileUploadResponse, String>,
    lastException: Exception?,
    lastStatusCode: Int,
    lastResponseBody: String?,
) {
    if (lastException != null) {
        callback.onError(lastException)
    } else {
        callback.onFailure(lastStatusCode, lastResponseBody)
    }
}
