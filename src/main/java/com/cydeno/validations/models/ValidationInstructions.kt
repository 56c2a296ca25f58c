/*
 * Holds three optional strings for kotlinx serialization; any key missing on decode stays null.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

@Serializable
data class ValidationInstructions(
	val file_upload_link: String? = null,
	val front_url: String? = null,
	val reverse_url: String? = null
)
