/*
 * Carries an image evaluation result: a required status, plus optional feedback and a string map.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when feedback or llm_evaluation is absent.
 */
@Serializable
data class ImageEvaluationResponse(
    val status: String,
    val feedback: ImageEvaluationFeedback? = null,
    val llm_evaluation: Map<String, String>? = null
)
