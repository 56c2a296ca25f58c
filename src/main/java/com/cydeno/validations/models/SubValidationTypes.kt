package com.cydeno.validations.models

/**
 * Known values of [com.cydeno.validations.models.SubValidationResult.validation_type].
 */
object SubValidationTypes {
    /** Liveness check. */
    const val PASSIVE_LIVENESS = "passive_liveness"

    /** Similarity check. */
    const val SIMILARITY = "similarity"

    /** Speech match check. */
    const val SPEECH_MATCH = "speech_match"
}
