package com.cydeno.errors

/**
 * Typed exceptions thrown by the Cydeno SDK.
 */
sealed class CydenoException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    /**
     * API-related errors (validation failures, expired keys, etc.).
     * Contains both the SDK error code and the HTTP status code.
     */
    data class ValidationApi(
        val error: ValidationApiError,
    ) : CydenoException(
            if (error.httpCode > 0) {
                "${error.message}\nhttp code: ${error.httpCode}"
            } else {
                // An httpCode of zero or less is treated as absent, so no suffix is added.
                // Unknown(500, "Server down") gives "Server down\nhttp code: 500". The exception's
                // code is the typed code, never the HTTP status.
                error.message
            },
        )

    /**
     * SDK configuration or setup errors.
     */
    data class SDK(
        val error: SDKError,
    ) : CydenoException(error.message, null)

    /**
     * Network-related errors.
     */
    data class Network(
        override val message: String,
        override val cause: Throwable?,
    ) : CydenoException(message, cause)

    /**
     * Gets the error code for this exception.
     *
     * For API errors, returns the typed error code (30000, 30003, etc.)
     * For SDK errors, returns the SDK error code (20001, 20009, etc.)
     * For network errors, returns 0
     */
    val code: Int
        get() =
            when (this) {
                is ValidationApi -> error.code
                is SDK -> error.type.code
                is Network -> 0
            }
}
