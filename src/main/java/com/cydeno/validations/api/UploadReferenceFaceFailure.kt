/*
 * Passes an upload exception straight to the callback's onError, unwrapped.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.FileUploadResponse

internal fun uploadReferenceFaceFailure(
    callback: ValidationsCallback<FileUploadResponse, String>,
    e: Exception,
) {
    callback.onError(e)
}
