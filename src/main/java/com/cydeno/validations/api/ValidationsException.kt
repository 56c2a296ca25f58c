/*
 * Wraps a ValidationsErrorType as an exception whose message always equals that type's fixed text.
 */
package com.cydeno.validations.api

class ValidationsException(
    val errorType: ValidationsErrorType,
    cause: Throwable? = null
) : Exception(errorType.message, cause) {
    override val message: String
        get() = errorType.message
}
