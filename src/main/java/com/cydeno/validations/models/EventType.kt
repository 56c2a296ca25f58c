/*
 * Gives event kinds, each encoded as its SerialName string, so ML_MODEL becomes ml_model.
 */
package com.cydeno.validations.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EventType {
    @SerialName("camera") CAMERA,
    @SerialName("ml_model") ML_MODEL,
    @SerialName("view") VIEW,
    @SerialName("device") DEVICE
}
