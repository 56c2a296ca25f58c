package com.cydeno.validations.apikey

/**
 * Java helper for ApiKeyManager that provides blocking methods.
 * This class is designed to be easily called from Java code.
 * Uses @JvmStatic to ensure methods can be called statically from Java.
 */
object ApiKeyManagerJavaHelper {
    
    /**
     * Resolves and validates an API key synchronously (blocking).
     * 
     * @param providedApiKey The API key provided to validate
     * @param applicationId The application ID to validate against
     * @return The validated API key
     * @throws ApiKeyException if the key is invalid, expired, or doesn't match the application ID
     */
    @JvmStatic
    @Throws(ApiKeyException::class)
    fun resolveApiKeyBlocking(providedApiKey: String, applicationId: String): String {
        // Each call builds a new manager with the default JwtDecoder and runs synchronously on the
        // caller's thread.
        val manager = ApiKeyManager()
        return manager.resolveApiKey(providedApiKey, applicationId)
    }
}
