package com.cydeno.validations.models

import kotlinx.serialization.Serializable

/**
 * Represents the payload of an image evaluation request.
 */
@Serializable
data class ImageEvaluationRequest(
    val image: String,
    val country: String,
    val document_type: String,
    val document_side: String,
    val validation_id: String? = null,
    val evaluation_type: String = "document"
)
