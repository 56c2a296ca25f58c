/*
 * Lists three failure outcomes, serialized by constant name, so the lowercase names are the
 * serialized text.
 */
package com.cydeno.validations.models

import kotlinx.serialization.Serializable

@Serializable
enum class FailureStatus {
    declined, expired, system_error
}
