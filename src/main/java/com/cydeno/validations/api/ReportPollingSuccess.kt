/*
 * Delivers the validation detail obtained by polling to the callback's onSuccess unchanged.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.ValidationDetailResponse

internal fun reportPollingSuccess(
    callback: ValidationsCallback<ValidationDetailResponse, String>,
    validationDetail: ValidationDetailResponse,
) {
    callback.onSuccess(validationDetail)
}
