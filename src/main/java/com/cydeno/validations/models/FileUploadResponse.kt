/*
 * Holds an upload reply; no field has a default, so decoding fails when any is missing.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

@Serializable
data class FileUploadResponse(
    val code: Int,
    val http_code: Int,
    val message: String
)
