/*
 * Enumerates validation and upload failure kinds, each with fixed readable text;
 * ValidationsException uses that text as its message, so editing it changes what callers see.
 */
package com.cydeno.validations.api

enum class ValidationsErrorType(val message: String) {
    FORM_DATA_EMPTY("Form data is empty"),
    EMPTY_VALIDATION_ID("Validation ID is empty"),
    EMPTY_ENROLLMENT_ID("Enrollment ID is empty"),
    REQUEST_FAILED("Request failed"),
    EMPTY_UPLOAD_URL("Upload URL is empty"),
    EMPTY_FILE_DATA("File data is empty"),
    UPLOAD_FAILED("File upload failed"),
    FILE_TOO_LARGE("File size exceeds maximum allowed size")
}
