/*
 * Holds an enrollment request's fields, with defaults for type and authorization, and flattens
 * them into string pairs for form encoding.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentRequest(
    val type: String = "face-recognition",
    val user_authorized: Boolean = true,
    val account_id: String? = null,
    val confirmation: String? = null
) {
    /**
     * Convert to map for form data encoding
     */
    fun toFormData(): Map<String, String> {
        val formData = mutableMapOf<String, String>()
        formData.put("type", type)
        formData.put("user_authorized", user_authorized.toString())
        // A null account_id or confirmation adds no key, so defaults alone yield just type and
        // user_authorized "true".
        account_id?.let { formData.put("account_id", it) }
        confirmation?.let { formData.put("confirmation", it) }
        return formData
    }
}
