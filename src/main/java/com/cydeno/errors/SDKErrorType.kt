package com.cydeno.errors

/**
 * SDK configuration and validation errors.
 */
enum class SDKErrorType(
    @JvmField val code: Int,
    @JvmField val message: String,
) {
    /**
     * API Key is missing
     */
    API_KEY_MISSING(
        code = 20001,
        message = "API Key is missing",
    ),

    /**
     * Validation failed
     */
    VALIDATION_ERROR(
        code = 20009,
        message = "Validation failed",
    ),

    /**
     * Validation canceled by the user
     */
    VALIDATION_CANCELED_BY_USER(
        code = 20010,
        message = "Validation canceled by the user",
    ),

    /**
     * Camera permission denied, validation cannot continue
     */
    CAMERA_PERMISSION_ERROR(
        code = 20011,
        message = "Camera permission denied, validation cannot continue",
    ),

    /**
     * Validation was interrupted
     */
    VALIDATION_INTERRUPTED(
        code = 20013,
        message = "Validation was interrupted.\nPlease try again",
    ),

    /**
     * Missing required module
     */
    MISSING_MODULE(
        code = 20014,
        message = "Missing module",
    ),

    /**
     * Validation results timed out
     */
    VALIDATION_RESULTS_TIMED_OUT(
        code = 20016,
        message = "Validation results timed out",
    ),

    /**
     * Invalid API Key sent
     */
    INVALID_API_KEY(
        code = 20017,
        message = "Invalid API Key sent",
    ),

    /**
     * Invalid account ID
     */
    INVALID_ACCOUNT_ID(
        code = 20019,
        message = "Invalid account id",
    ),

    /**
     * Required parameter is null or empty
     */
    NULL_PARAMETER(
        code = 20020,
        message = "Required parameter is null or empty",
    ),

    /**
     * Parameter value is out of valid range
     */
    INVALID_RANGE(
        code = 20021,
        message = "Parameter value is out of valid range",
    ),

    /**
     * Parameter format is invalid
     */
    INVALID_FORMAT(
        code = 20022,
        message = "Parameter format is invalid",
    ),

    /**
     * Operation cannot be performed in current state
     */
    INVALID_STATE(
        code = 20023,
        message = "Operation cannot be performed in current state",
    ),

    /**
     * Invalid configuration
     */
    INVALID_CONFIGURATION(
        code = 20024,
        message = "Invalid configuration",
    ),

    /**
     * File upload failed
     */
    UPLOAD_FAILED(
        code = 20026,
        message = "File upload failed",
    ),

    /**
     * Unexpected error
     */
    INTERNAL_ERROR(
        code = 20500,
        message = "Unexpected error",
    ),
}
