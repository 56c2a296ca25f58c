/*
 * Holds one validation's details as a kotlinx serializable data class, whose snake_case property
 * names serve directly as the serialized keys. Every field after creation_date is nullable and
 * defaults to null, so payloads lacking those keys still decode.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

/**
 * Details of a single validation.
 */
@Serializable
data class ValidationDetailResponse(
    val type: String,
    val account_id: String,
    val validation_id: String,
    val validation_status: String,
    val creation_date: String,
    val expected_expiration_date: String? = null,
    val processing_start_date: String? = null,
    val processing_finish_date: String? = null,
    val failure_status: FailureStatus? = null,
    val details: ValidationDetails? = null,
    val validation_inputs: ValidationInputs? = null,
    val user_response: UserResponse? = null,
    val ip_address: String? = null,
    val threshold: Double? = null
) {
    /**
     * fromCreateResponse copies only type, ids, status, creation date, ip address and threshold;
     * every other field keeps its null default.
     */
    companion object {
        /**
         * Shapes a [ValidationDetailResponse] from the create response.
         */
        fun fromCreateResponse(response: ValidationCreateResponse) = ValidationDetailResponse(
            type = response.type,
            account_id = response.account_id,
            validation_id = response.validation_id,
            validation_status = response.validation_status,
            creation_date = response.creation_date,
            ip_address = response.ip_address,
            threshold = response.threshold
        )
    }
}
