/*
 * Three result paths: a success value, a status code with a nullable error body, or a throwable.
 */
package com.cydeno.validations.api

interface ValidationsCallback<T, E> {
    fun onSuccess(response: T)
    fun onFailure(statusCode: Int, response: E?)
    fun onError(error: Throwable)
}
