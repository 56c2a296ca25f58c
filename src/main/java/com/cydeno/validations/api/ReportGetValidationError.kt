/*
 * Passes an exception from fetching validation details unchanged to the callback's onError.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.ValidationDetailResponse

internal fun reportGetValidationError(
    callback: ValidationsCallback<ValidationDetailResponse, String>,
    e: Exception,
) {
    callback.onError(e)
}
