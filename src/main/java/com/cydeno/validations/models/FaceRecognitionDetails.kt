/*
 * Carries the results of one face recognition check, with every field optional.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so decoding accepts input that leaves out any field.
 */
@Serializable
data class FaceRecognitionDetails(
    val enrollment_id: String? = null,
    val similarity_status: String? = null,
    val age_range: AgeRange? = null,
    val passive_liveness_status: String? = null,
    val face_search: FaceSearch? = null,
    val confidence_score: Double? = null,
)
