/*
 * Holds the parameters of a validation request and flattens them into a string map for form
 * encoding. Only type is required, and each optional field becomes a key only when it is non-null.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

@Serializable
data class ValidationRequest(
    val type: String,
    val country: String? = null,
    val account_id: String? = null,
    val threshold: Double? = null,
    val subvalidations: List<String>? = null,
    val retry_of_id: String? = null,
    val allowed_retries: Int? = null,
    val document_type: String? = null,
    val timeout: Int? = null
) {
    fun toFormData(): Map<String, String> {
        val formData = mutableMapOf<String, String>()
        
        formData["type"] = type
        // These two keys are always added with the literal value true, whatever the fields hold.
        formData["user_authorized"] = "true"
        formData["check_manual_review_availability"] = "true"
        
        country?.let { formData["country"] = it }
        account_id?.let { formData["account_id"] = it }
        threshold?.let { formData["threshold"] = it.toString() }
        // Joined with commas and no spaces, so a list of "a" and "b" becomes a,b; an empty list
        // still adds the key with an empty value.
        subvalidations?.let { formData["subvalidations"] = it.joinToString(",") }
        retry_of_id?.let { formData["retry_of_id"] = it }
        allowed_retries?.let { formData["allowed_retries"] = it.toString() }
        document_type?.let { formData["document_type"] = it }
        timeout?.let { formData["timeout"] = it.toString() }
        
        return formData
    }
}
