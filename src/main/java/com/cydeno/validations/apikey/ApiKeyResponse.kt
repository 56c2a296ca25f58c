package com.cydeno.validations.apikey

import kotlinx.serialization.Serializable

/**
 * Response structure carrying an API Key and a message.
 */
@Serializable
data class ApiKeyResponse(
    val api_key: String,
    val message: String
)
