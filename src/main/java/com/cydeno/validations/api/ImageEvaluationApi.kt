package com.cydeno.validations.api

import com.cydeno.validations.models.ImageEvaluationRequest
import com.cydeno.validations.network.CydenoHttpClient
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * API client for image evaluation operations.
 */
class ImageEvaluationApi(
    private val httpClient: CydenoHttpClient
) {

    /**
     * Evaluates an image and returns the server response.
     * Any failure is wrapped in a [ValidationsException] of type REQUEST_FAILED.
     */
    suspend fun evaluateImage(request: ImageEvaluationRequest): HttpResponse {
        return try {
            httpClient.postJson(request)
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            // The original exception is kept as the cause, so callers only see REQUEST_FAILED but
            // can still inspect what actually failed.
            throw ValidationsException(ValidationsErrorType.REQUEST_FAILED, e)
        }
    }
}
