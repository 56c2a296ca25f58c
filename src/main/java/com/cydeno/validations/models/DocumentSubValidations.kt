package com.cydeno.validations.models

import kotlinx.serialization.Serializable

/**
 * Results of a document's sub-validations, grouped by type.
 */
@Serializable
data class DocumentSubValidations(
    val data_consistency: List<SubValidationResult>? = null,
    val government_database: List<SubValidationResult>? = null,
    val image_analysis: List<SubValidationResult>? = null,
    val photocopy_analysis: List<SubValidationResult>? = null,
    val manual_analysis: List<SubValidationResult>? = null,
    val photo_of_photo: List<SubValidationResult>? = null
)
