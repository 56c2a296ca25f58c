package com.cydeno.errors

/**
 * Represents an SDK configuration or validation error.
 *
 * @property type The type of error with its associated code and message
 * @property details Optional additional details about the error
 */
data class SDKError @JvmOverloads constructor(
    val type: SDKErrorType,
    var details: String? = null,
) {
    val code: Int
        get() = type.code

    /**
     * Details go on a new line, for example "Invalid configuration\nmissing flow". The message is
     * rebuilt on every read because details is mutable.
     */
    val message: String
        get() =
            if (details != null) {
                "${type.message}\n$details"
            } else {
                type.message
            }
}
