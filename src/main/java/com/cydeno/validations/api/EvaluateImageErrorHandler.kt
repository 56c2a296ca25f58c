package com.cydeno.validations.api

import com.cydeno.validations.models.ImageEvaluationResponse

/** Internal helper for handling evaluate image errors on the callback (Java) path. */
internal class EvaluateImageErrorHandler(
    private val callback: ValidationsCallback<ImageEvaluationResponse, String>,
    private val exception: Exception,
) {
    /**
     * Hands the exception over unchanged, whereas parse failures are wrapped first.
     */
    fun handle() {
        callback.onError(exception)
    }
}
