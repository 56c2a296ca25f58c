/*
 * Gives event severity levels, each serialized as its lowercase SerialName rather than its
 * constant name.
 */
package com.cydeno.validations.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EventLevel {
    @SerialName("info") INFO,
    @SerialName("warning") WARNING,
    @SerialName("error") ERROR,
    @SerialName("fatal") FATAL
}
