/*
 * Serializable age span whose high and low bounds each default to null when absent.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

@Serializable
data class AgeRange(
    val high: Int? = null,
    val low: Int? = null
)
