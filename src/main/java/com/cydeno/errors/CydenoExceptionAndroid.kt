package com.cydeno.errors

/**
 * Android wrapper for [CydenoException].
 *
 * Use [code] to get the error code.
 */
class CydenoExceptionAndroid internal constructor(
    /**
     * Gets the underlying Kotlin exception.
     */
    val cydenoException: CydenoException,
) : Exception(cydenoException.message, cydenoException.cause) {
    /**
     * Gets the error code.
     *
     * For API errors, returns the typed error code (30000, 30003, etc.)
     * For SDK errors, returns the SDK error code (20001, 20009, etc.)
     * For network errors, returns 0
     */
    val code: Int
        get() =
            when (cydenoException) {
                is CydenoException.ValidationApi -> cydenoException.error.code
                is CydenoException.SDK -> cydenoException.error.type.code
                is CydenoException.Network -> 0
            }

    /**
     * Gets the SDK error if this is an SDK error.
     */
    @get:JvmName("getSDKError")
    val sdkError: SDKError?
        get() = (cydenoException as? CydenoException.SDK)?.error

    /**
     * Gets the validation API error if this is an API error.
     */
    val apiError: ValidationApiError?
        get() = (cydenoException as? CydenoException.ValidationApi)?.error

    /**
     * Checks if this is a validation API error.
     */
    val isValidationApiError: Boolean
        get() = cydenoException is CydenoException.ValidationApi

    /**
     * Checks if this is an SDK error.
     */
    val isSDKError: Boolean
        get() = cydenoException is CydenoException.SDK

    /**
     * Checks if this is a network error.
     */
    val isNetworkError: Boolean
        get() = cydenoException is CydenoException.Network
}
