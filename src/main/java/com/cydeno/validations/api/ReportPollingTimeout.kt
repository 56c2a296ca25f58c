/*
 * Signals through onError that polling ran out of time, with no cause attached.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.ValidationDetailResponse

internal fun reportPollingTimeout(callback: ValidationsCallback<ValidationDetailResponse, String>) {
    callback.onError(Exception("Polling timeout exceeded"))
}
