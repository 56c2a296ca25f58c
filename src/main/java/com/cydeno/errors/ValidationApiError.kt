package com.cydeno.errors

import com.cydeno.validations.models.ApiError

/**
 * Provides a structured representation of API errors returned by the Cydeno API.
 *
 * Each instance contains both a SDK error code and HTTP status code.
 */
sealed class ValidationApiError(
    val code: Int,
    open val httpCode: Int,
    open val message: String,
) {
    /**
     * This is the decoded response body, or null when none was decodable. ExpiredApiKey discards
     * the server message and always reports 30003 with httpCode 403.
     */
    abstract val apiErrorResponse: ApiError?

    /**
     * Generic API error with code 30000 and the HTTP status code of the response.
     */
    data class Unknown(
        override val httpCode: Int,
        override val message: String,
        override val apiErrorResponse: ApiError? = null,
    ) : ValidationApiError(
            code = 30000,
            httpCode = httpCode,
            message = message,
        )

    /**
     * Triggered when the temporary API key has expired.
     */
    data class ExpiredApiKey(
        override val apiErrorResponse: ApiError? = null,
    ) : ValidationApiError(
            code = 30003,
            httpCode = 403,
            message = "The temporary api key has expired. Please try again",
        )
}
