package com.cydeno.validations.models

/**
 * Validation error codes for SDK log requests.
 */
enum class SdkLogValidationCode {
    /** SDK version is empty */
    EMPTY_SDK_VERSION,
    /** Platform is empty */
    EMPTY_PLATFORM,
    /** Platform is not "android" or "ios" */
    INVALID_PLATFORM,
    /** Events list is empty */
    EMPTY_EVENTS,
    /** Too many events (>50) */
    TOO_MANY_EVENTS,
    /** Event name is blank */
    INVALID_EVENT_NAME,
    /** Event name exceeds 35 characters */
    EVENT_NAME_TOO_LONG,
    /** Duration is negative */
    INVALID_DURATION,
}
