/*
 * Passes an exception from an upload unchanged to the callback's onError.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.FileUploadResponse

internal fun reportUploadError(
    callback: ValidationsCallback<FileUploadResponse, String>,
    e: Exception,
) {
    callback.onError(e)
}
