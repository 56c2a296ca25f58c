package com.cydeno.validations.apikey

/**
 * Key type values for API key validation.
 */
object ApiKeyTypes {
    
    const val SDK = "sdk"
    
    /**
     * resolveApiKey rejects this type, because only SDK keys are accepted.
     */
    const val GENERATOR = "generator"
}
