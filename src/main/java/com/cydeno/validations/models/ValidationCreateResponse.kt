/*
 * Holds a validation's identifiers, status, creation date and optional details;
 * kotlinx.serialization uses the property names as the JSON keys.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any of the five non-null strings is missing, while the other fields fall back
 * to null.
 */
@Serializable
data class ValidationCreateResponse(
    val type: String,
    val account_id: String,
    val validation_id: String,
    val validation_status: String,
    val creation_date: String,
    val ip_address: String? = null,
    val lifecycle_status: String? = null,
    val threshold: Double? = null,
    val details: ValidationDetails? = null,
    val instructions: ValidationInstructions? = null
)
