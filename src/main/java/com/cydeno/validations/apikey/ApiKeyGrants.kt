package com.cydeno.validations.apikey

/**
 * Grant values for API keys.
 */
object ApiKeyGrants {
    /**
     * Compile-time constant, inlined into callers, so changing it requires recompiling them.
     */
    const val VALIDATIONS = "validations"
}
