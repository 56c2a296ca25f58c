package com.cydeno.validations.models

import kotlinx.serialization.Serializable

/**
 * Response from enrollment operations.
 */
@Serializable
data class EnrollmentResponse(
    val enrollment_id: String,
    val account_id: String,
    val file_upload_link: String?,
    val status: String,
    val reason: String?,
    val creation_date: String,
    val user_authorized: Boolean = true
)
