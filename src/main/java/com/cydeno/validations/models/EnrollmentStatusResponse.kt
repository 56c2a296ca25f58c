/*
 * Holds an enrollment's status as decoded with kotlinx.serialization, where reason and
 * file_upload_link default to null when absent.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentStatusResponse(
    val enrollment_id: String,
    val account_id: String,
    val status: String,
    val reason: String? = null,
    val creation_date: String,
    val file_upload_link: String? = null
)
