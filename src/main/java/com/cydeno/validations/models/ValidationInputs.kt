/*
 * Serializable wrapper for an optional list of input file strings, null when absent.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

@Serializable
data class ValidationInputs(
    val validation_input_files: List<String>? = null,
)
