package com.cydeno.validations.models

/**
 * Known liveness verification modes.
 */
object LivenessModes {
    /** Passive liveness detection. */
    const val PASSIVE = "passive"
    /** Liveness verification disabled. */
    const val DISABLED = "disabled"
}
