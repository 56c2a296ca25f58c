/*
 * Bundles optional validation results for kotlinx serialization; each field is null when its key
 * is absent from the input.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ValidationDetails(
    val face_recognition_validations: FaceRecognitionDetails? = null,
    val background_check: BackgroundCheck? = null,
    val document_details: JsonObject? = null,
    val document_validations: DocumentSubValidations? = null,
)
