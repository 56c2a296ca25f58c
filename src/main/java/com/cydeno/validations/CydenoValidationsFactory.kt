package com.cydeno.validations

/**
 * Factory for creating [CydenoValidations] instances.
 *
 * Example usage from Kotlin:
 * ```kotlin
 * val client = CydenoValidationsFactory.create("your-api-key")
 * ```
 */
object CydenoValidationsFactory {
    
    /**
     * Creates a new [CydenoValidations] client instance.
     *
     * @param apiKey The Cydeno API key for authentication.
     * @param baseUrl Optional base URL for the API. Defaults to the standard API base URL.
     * @return A new [CydenoValidations] client instance.
     */
    fun create(apiKey: String, baseUrl: String? = null): CydenoValidations {
        // A null baseUrl falls back to a copy of the constructor's default; keep the two strings
        // equal.
        return CydenoValidations(
            apiKey = apiKey,
            baseUrl = baseUrl ?: "https://api.validations.cydeno.com/v1"
        )
    }
}
