/*
 * Wraps an SdkLogErrorType with an optional details map and cause, building the message once at
 * construction from the type's text plus a filtered, truncated rendering of the details.
 * fromHttpStatus picks a type from an HTTP status and records the status and body as details, and
 * isRetryable holds only for network, timeout and server errors.
 */
package com.cydeno.validations.sdk

/**
 * Exception thrown by SDK logging operations
 *
 * Strongly typed exception that preserves error context for debugging and error handling.
 */
class SdkLogException(
    val errorType: SdkLogErrorType,
    val details: Map<String, Any>? = null,
    cause: Throwable? = null
) : Exception(buildMessage(errorType, details), cause) {

    override val message: String
        get() = super.message ?: errorType.message

    /**
     * Check if this error is retryable
     */
    val isRetryable: Boolean
        get() = when (errorType) {
            SdkLogErrorType.NETWORK_ERROR,
            SdkLogErrorType.TIMEOUT,
            SdkLogErrorType.SERVER_ERROR -> true
            else -> false
        }

    companion object {
        private fun buildMessage(errorType: SdkLogErrorType, details: Map<String, Any>?): String {
            return if (details.isNullOrEmpty()) {
                errorType.message
            } else {
                // Example: status_code=500 with password=x gives 'Server error (status_code=500)',
                // since the password entry is dropped; at most five remaining entries appear, in
                // the map's iteration order, each value cut to 256 characters.
                val sanitizedDetails = sanitizeDetails(details)
                val detailsStr = sanitizedDetails.entries
                    .take(5) // Limit to 5 details
                    .joinToString(", ") { (key, value) ->
                        val truncatedValue = value.toString().take(256)
                        "$key=$truncatedValue"
                    }
                "${errorType.message} ($detailsStr)"
            }
        }

        private fun sanitizeDetails(details: Map<String, Any>): Map<String, Any> {
            // Listed keys are removed; error keys keep at most 100 characters plus an ellipsis,
            // status and response keys pass through unchanged, and any other value becomes
            // [redacted], so response_body is cut only later, at 256.
            val sensitiveKeys = setOf("token", "password", "api_key", "secret", "connection_string")

            return details.filterKeys { it !in sensitiveKeys }
                .mapValues { (key, value) ->
                    when {
                        key == "error_message" || key == "error" || key == "error_type" -> {
                            val str = value.toString()
                            if (str.length > 100) str.take(100) + "..." else str
                        }
                        key == "status_code" || key == "type" || key == "response_length" || key == "response_body" -> value
                        else -> "[redacted]"
                    }
                }
        }

        /**
         * Create exception from HTTP response
         */
        fun fromHttpStatus(
            statusCode: Int,
            responseBody: String? = null,
            cause: Throwable? = null
        ): SdkLogException {
            val errorType = when {
                // 401 and 403 both become UNAUTHORIZED; 404 falls through to REQUEST_FAILED, which
                // is not retryable, while 503 becomes SERVER_ERROR, which is.
                statusCode == 401 || statusCode == 403 -> SdkLogErrorType.UNAUTHORIZED
                statusCode == 408 -> SdkLogErrorType.TIMEOUT
                statusCode in 500..599 -> SdkLogErrorType.SERVER_ERROR
                else -> SdkLogErrorType.REQUEST_FAILED
            }

            return errorType.toException(
                details = buildMap {
                    put("status_code", statusCode)
                    if (responseBody != null) {
                        put("response_body", responseBody.take(256))
                    }
                },
                cause = cause
            )
        }
    }
}
