package com.cydeno.validations.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * SDK event model for tracking events during the validation journey
 *
 * This model represents a single event that occurred during the SDK usage.
 */
@Serializable
data class SDKEvent(
    @SerialName("event_type")
    val event_type: EventType,
    @SerialName("event_name")
    val event_name: String,
    @SerialName("level")
    val level: EventLevel,
    @SerialName("success")
    val success: Boolean = true,
    @SerialName("error_message")
    val error_message: String? = null,
    @SerialName("duration_ms")
    val duration_ms: Long? = null,
    @SerialName("metadata")
    val metadata: Map<String, JsonElement>? = null,
    @SerialName("stack_trace")
    val stack_trace: String? = null
) {
    /**
     * Throws on the first broken rule, so a blank name is reported before its length, and a null
     * duration is never checked.
     */
    fun validate() {
        // Validate event name
        if (event_name.isBlank()) {
            throw SdkLogValidationException(SdkLogValidationCode.INVALID_EVENT_NAME)
        }
        // Counts UTF-16 chars, so 35 passes and 36 throws.
        if (event_name.length > 35) {
            throw SdkLogValidationException(SdkLogValidationCode.EVENT_NAME_TOO_LONG)
        }

        // Validate duration if present
        duration_ms?.let {
            // Zero is a valid duration; only negatives throw.
            if (it < 0) {
                throw SdkLogValidationException(SdkLogValidationCode.INVALID_DURATION)
            }
        }
    }
}
