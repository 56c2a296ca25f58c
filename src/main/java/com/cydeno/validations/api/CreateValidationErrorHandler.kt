package com.cydeno.validations.api

import com.cydeno.validations.models.ValidationCreateResponse

/** Internal helper for handling create validation errors on the callback (Java) path. */
internal class CreateValidationErrorHandler(
    private val callback: ValidationsCallback<ValidationCreateResponse, String>,
    private val exception: Exception,
) {
    /**
     * Hands the exception over unwrapped, unlike parse failures, which get a new wrapper.
     */
    fun handle() {
        callback.onError(exception)
    }
}
