/*
 * Serializable reply carrying a message, logged-event count, SDK version and platform.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

@Serializable
data class SDKLogResponse(
    val message: String,
    val events_logged: Int,
    val sdk_version: String,
    val platform: String,
)
