/*
 * Hands an upload response's status code and body to the callback's onFailure, unchanged.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.FileUploadResponse

internal fun reportUploadStatusFailure(
    callback: ValidationsCallback<FileUploadResponse, String>,
    statusCode: Int,
    responseBody: String,
) {
    callback.onFailure(statusCode, responseBody)
}
