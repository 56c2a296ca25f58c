/*
 * Serializable error record; none of its three fields has a default, so decoding needs all of
 * them.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
    val code: String,
    val http_code: Int,
    val message: String
)
