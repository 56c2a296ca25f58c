/*
 * Hands a polling response's status code and body to the callback's onFailure, unchanged.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.ValidationDetailResponse

internal fun reportPollingStatusFailure(
    callback: ValidationsCallback<ValidationDetailResponse, String>,
    statusCode: Int,
    responseBody: String,
) {
    callback.onFailure(statusCode, responseBody)
}
