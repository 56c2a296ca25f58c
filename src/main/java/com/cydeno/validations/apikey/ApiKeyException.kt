/*
 * Closed set of API key failures with fixed messages; ApiKeyManager throws InvalidJwtFormat,
 * ExpiredKey and InvalidKeyType.
 */
package com.cydeno.validations.apikey

sealed class ApiKeyException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    
    class InvalidJwtFormat : ApiKeyException("Invalid JWT format", null)
    class MissingExpiration : ApiKeyException("exp not found in JWT", null)
    class MissingKeyType : ApiKeyException("key_type not found in JWT", null)
    /**
     * exp arrives already formatted, as the UTC date text built by TimeUtils.formatUnixTimestamp.
     */
    class ExpiredKey(exp: String) : ApiKeyException("API Key expired at: $exp. Must be valid key", null)
    class InvalidKeyType(keyType: String) : ApiKeyException("Invalid key_type: $keyType. Must be 'sdk'", null)
    
    /**
     * The fallback covers a null message; each subclass here passes a literal, so it returns that
     * text.
     */
    fun getApiErrorMessage(): String = message ?: "API Key operation failed"
}
