package com.cydeno.validations.apikey

import java.util.concurrent.CancellationException

/**
 * Manages API key resolution and validation.
 * 
 * This manager is responsible for validating the API key provided to the SDK
 * and returning it if valid.
 */
class ApiKeyManager(
    private val jwtDecoder: JwtDecoder = JwtDecoder()
) {
    
    /**
     * Resolves and validates an API key.
     * 
     * @param providedApiKey The API key provided to validate
     * @param applicationId The application ID to validate against
     * @return The validated API key
     * @throws ApiKeyException if the key is invalid, expired, or doesn't match the application ID
     */
    @Throws(ApiKeyException::class, CancellationException::class)
    fun resolveApiKey(providedApiKey: String, applicationId: String): String {
        // A blank key is rejected before decoding and reported as a format error.
        if (providedApiKey.isBlank()) {
            throw ApiKeyException.InvalidJwtFormat()
        }
        
        // The first value is the exp timestamp in seconds, the second the key_type and the third
        // the application id.
        val jwtData = jwtDecoder.extractJwtData(providedApiKey)
        val expTimestamp = jwtData.first
        val currentTimeSeconds = TimeUtils.currentTimeSeconds()
        
        // Check expiration
        if (currentTimeSeconds >= expTimestamp) {
            val utcDate = TimeUtils.formatUnixTimestamp(expTimestamp)
            throw ApiKeyException.ExpiredKey(utcDate)
        }
        
        val keyType = jwtData.second
        if (keyType != ApiKeyTypes.SDK) {
            throw ApiKeyException.InvalidKeyType(keyType)
        }
        
        // Validate application_id matches
        val jwtApplicationId = jwtData.third
        // A mismatched application id is reported as InvalidJwtFormat, not as a separate error.
        if (jwtApplicationId != applicationId) {
            throw ApiKeyException.InvalidJwtFormat()
        }
        
        // The input key is returned unchanged.
        return providedApiKey
    }
}
