package com.cydeno.validations.models

import kotlinx.serialization.Serializable

/**
 * A single sub-check inside a validation result. */
@Serializable
data class SubValidationResult(
    /** Name of this sub-check. */
    val validation_name: String? = null,
    /** Outcome of this sub-check. */
    val result: String? = null,
    /** Type discriminator; known values are listed in [SubValidationTypes]. */
    val validation_type: String? = null,
    /** Human-readable result message. */
    val message: String? = null,
    /** Whether this sub-check was manually reviewed. */
    val manually_reviewed: Boolean? = null,
    /** Creation timestamp of this sub-result. */
    val created_at: String? = null,
    /** Additional key/value data reported for this sub-check. */
    val data_validations: Map<String, String>? = null
)
