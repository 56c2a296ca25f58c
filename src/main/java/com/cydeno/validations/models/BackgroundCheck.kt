/*
 * Holds a background check's identifier and URL for kotlinx serialization.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so either can be omitted.
 */
@Serializable
data class BackgroundCheck(
    val check_id: String? = null,
    val check_url: String? = null
)
