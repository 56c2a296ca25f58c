/*
 * Holds a face search result; both fields default to null, so absent keys still decode.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

@Serializable
data class FaceSearch(
    val status: String? = null,
    val confidence_score: Double? = null
)
