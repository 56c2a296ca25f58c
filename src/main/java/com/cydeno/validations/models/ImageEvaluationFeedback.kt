package com.cydeno.validations.models

import kotlinx.serialization.Serializable

/**
 * Represents structured feedback of an image evaluation.
 */
@Serializable
data class ImageEvaluationFeedback(
    val reason: String? = null,
    val message: String? = null
)
