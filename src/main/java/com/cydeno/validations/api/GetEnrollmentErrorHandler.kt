package com.cydeno.validations.api

import com.cydeno.validations.models.EnrollmentStatusResponse

/** Internal helper for handling get enrollment errors on the callback (Java) path. */
internal class GetEnrollmentErrorHandler(
    private val callback: ValidationsCallback<EnrollmentStatusResponse, String>,
    private val exception: Exception,
) {
    /**
     * Hands the exception over unwrapped, unlike parse failures in the response handler.
     */
    fun handle() {
        callback.onError(exception)
    }
}
