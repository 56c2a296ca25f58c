/*
 * Enumerates the kinds of failure in SDK logging, each with a fixed message, grouped as
 * validation, network and server errors. fromValidationCode maps the validation codes from the
 * models layer one-to-one onto the validation constants. toException wraps any constant in an
 * SdkLogException, whose text is built from this message and the given details.
 */
package com.cydeno.validations.sdk

import com.cydeno.validations.models.SdkLogValidationCode

/**
 * Error types for SDK logging operations
 */
enum class SdkLogErrorType(val message: String) {
    // Validation errors
    EMPTY_SDK_VERSION("SDK version is empty"),
    EMPTY_PLATFORM("Platform is empty"),
    INVALID_PLATFORM("Platform must be 'android' or 'ios'"),
    EMPTY_EVENTS("Events list is empty"),
    TOO_MANY_EVENTS("Too many events per request (maximum 50)"),
    INVALID_EVENT_NAME("Event name cannot be blank"),
    EVENT_NAME_TOO_LONG("Event name exceeds 35 characters"),
    INVALID_DURATION("Duration must be non-negative"),

    // Network errors
    NETWORK_ERROR("Network connection failed"),
    REQUEST_FAILED("Request failed"),
    TIMEOUT("Request timeout"),
    INVALID_RESPONSE("Invalid response format"),

    // Server errors
    UNAUTHORIZED("Invalid API key"),
    SERVER_ERROR("Server error");

    /**
     * Convert to SdkLogException with optional details
     */
    fun toException(details: Map<String, Any>? = null, cause: Throwable? = null): SdkLogException {
        return SdkLogException(this, details, cause)
    }

    companion object {
        /**
         * Convert validation error code to error type
         */
        fun fromValidationCode(code: SdkLogValidationCode): SdkLogErrorType {
            // Because this when returns a value and has no else branch, the compiler requires
            // every SdkLogValidationCode to be covered, so a new code must be mapped here; the
            // network and server constants are never returned.
            return when (code) {
                SdkLogValidationCode.EMPTY_SDK_VERSION -> EMPTY_SDK_VERSION
                SdkLogValidationCode.EMPTY_PLATFORM -> EMPTY_PLATFORM
                SdkLogValidationCode.INVALID_PLATFORM -> INVALID_PLATFORM
                SdkLogValidationCode.EMPTY_EVENTS -> EMPTY_EVENTS
                SdkLogValidationCode.TOO_MANY_EVENTS -> TOO_MANY_EVENTS
                SdkLogValidationCode.INVALID_EVENT_NAME -> INVALID_EVENT_NAME
                SdkLogValidationCode.EVENT_NAME_TOO_LONG -> EVENT_NAME_TOO_LONG
                SdkLogValidationCode.INVALID_DURATION -> INVALID_DURATION
            }
        }
    }
}
