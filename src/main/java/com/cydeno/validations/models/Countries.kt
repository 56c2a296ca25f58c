package com.cydeno.validations.models

/**
 * A class containing the supported country codes.
 */
object Countries {
    /**
     * Each value equals its own name; const lets them appear in annotations.
     */
    const val CO = "CO"
    const val MX = "MX"
    const val AR = "AR"
    const val CL = "CL"
    const val PE = "PE"
}
