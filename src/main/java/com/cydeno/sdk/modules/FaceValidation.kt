/*
 * Holds face validation settings: a similarity threshold, an auto-capture flag, a wait-for-result
 * flag and a timeout. The Builder starts from fixed defaults, and each setter stores its value as
 * given and returns the Builder for chaining. build() snapshots the current values into a new
 * FaceValidation, so one Builder can produce several configs.
 */
package com.cydeno.sdk.modules

/**
 * Face validation settings.
 */
data class FaceValidation(
    val similarityThreshold: Float,
    val enableAutoCapture: Boolean,
    val waitValidationResult: Boolean,
    val timeout: Int
) {

    /**
     * Any value not set before build() keeps the default below.
     */
    class Builder {
        private var similarityThreshold: Float = 0.85f
        private var enableAutoCapture: Boolean = true
        private var waitValidationResult: Boolean = true
        private var timeout: Int = 30000

        fun similarityThreshold(threshold: Float): Builder {
            this.similarityThreshold = threshold
            return this
        }

        fun useAutoCapture(enabled: Boolean): Builder {
            this.enableAutoCapture = enabled
            return this
        }

        fun useWaitForResults(wait: Boolean): Builder {
            this.waitValidationResult = wait
            return this
        }

        fun timeout(timeout: Int): Builder {
            this.timeout = timeout
            return this
        }


        fun build(): FaceValidation {
            return FaceValidation(
                similarityThreshold = similarityThreshold,
                enableAutoCapture = enableAutoCapture,
                waitValidationResult = waitValidationResult,
                timeout = timeout
            )
        }
    }
}
