package com.cydeno.sdk

import com.cydeno.validations.apikey.ApiKeyException
import com.cydeno.validations.apikey.ApiKeyManager

/**
 * Validation handler holding the credentials, the config and the API key in use.
 */
data class ValidationsSDKHandler(
    val credentials: CydenoSDKCredentials,
    val config: ValidationsSDKConfig,
    val resolvedApiKey: String
) {
    /**
     * Get the effective API key, which is the resolved key
     */
    val effectiveApiKey: String
        get() = resolvedApiKey
    /**
     * Builder for configuring validations.
     * Provides a fluent interface for configuring global validation settings.
     */
    class Builder(
        private val credentials: CydenoSDKCredentials,
        private val config: ValidationsSDKConfig
    ) {

        /**
         * Initialize the SDK handler by resolving the API key for the given application.
         */
        @Throws(ApiKeyException::class)
        suspend fun initialize(applicationId: String): ValidationsSDKHandler {
            val apiKeyManager = ApiKeyManager()
            // Suspends while resolving. An ApiKeyException propagates, so no handler is returned
            // on failure.
            val resolvedKey = apiKeyManager.resolveApiKey(
                providedApiKey = credentials.apiKey,
                applicationId = applicationId
            )

            // credentials still carry the original key; effectiveApiKey returns resolvedKey.
            return ValidationsSDKHandler(credentials, config, resolvedKey)
        }

        /**
         * Builds the handler with the original API key, without resolving it.
         */
        fun build(): ValidationsSDKHandler {
            // Skips resolution entirely, so resolvedApiKey equals credentials.apiKey and nothing
            // here can throw ApiKeyException.
            return ValidationsSDKHandler(credentials, config, credentials.apiKey)
        }
    }
}
