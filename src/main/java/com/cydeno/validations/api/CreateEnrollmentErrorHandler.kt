package com.cydeno.validations.api

import com.cydeno.validations.models.EnrollmentResponse

/** Internal helper for handling create enrollment errors on the callback (Java) path. */
internal class CreateEnrollmentErrorHandler(
    private val callback: ValidationsCallback<EnrollmentResponse, String>,
    private val exception: Exception,
) {
    /**
     * Hands the exception over as is, unlike parse failures, which get wrapped.
     */
    fun handle() {
        callback.onError(exception)
    }
}
