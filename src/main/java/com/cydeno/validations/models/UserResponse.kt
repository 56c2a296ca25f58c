/*
 * Kotlinx-serializable response model carrying an optional list of input file names.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

/**
 * The null default lets decoding succeed when input_files is absent.
 */
@Serializable
data class UserResponse(
    val input_files: List<String>? = null,
)
