/*
 * Holds the colors, user id and logo for the validation SDK. Values are built through a fluent
 * Builder that takes the user id up front and starts from the companion's default colors and an
 * empty logo. Each setter overwrites one field and returns the same Builder for chaining, so
 * setters may be called in any order and the last call wins. build() copies the current values
 * into a new config and can be called more than once.
 */
package com.cydeno.sdk

data class ValidationsSDKConfig(
    val accentColor: Int,
    val backgroundColor: Int,
    val userId: String,
    val logo: String
) {
    /**
     * The deprecated aliases are initialized from the constants, so they always hold the same
     * values.
     */
    companion object {
        // Colores principales
        const val DEFAULT_ACCENT_COLOR = 0xFF0000FF.toInt()
        const val DEFAULT_BACKGROUND_COLOR = 0xFFFFFFFF.toInt()

        // Aliases deprecados para compatibilidad
        @Deprecated("Use DEFAULT_ACCENT_COLOR instead", ReplaceWith("DEFAULT_ACCENT_COLOR"))
        val cydenoAccentColor = DEFAULT_ACCENT_COLOR
        @Deprecated("Use DEFAULT_BACKGROUND_COLOR instead", ReplaceWith("DEFAULT_BACKGROUND_COLOR"))
        val cydenoBackgroundColor = DEFAULT_BACKGROUND_COLOR

    }


    class Builder(private val userId: String) {
        private var accentColor: Int = DEFAULT_ACCENT_COLOR
        private var backgroundColor: Int = DEFAULT_BACKGROUND_COLOR
        /**
         * Stays empty unless logo() is called, and build() passes it through as is.
         */
        private var logo: String = ""

        /**
         * Set custom accent color for the SDK.
         */
        fun accentColor(color: Int): Builder {
            this.accentColor = color
            return this
        }

        /**
         * Set custom background color for the SDK.
         */
        fun backgroundColor(color: Int): Builder {
            this.backgroundColor = color
            return this
        }

        /**
         * Set custom logo for the SDK.
         */
        fun logo(logo: String): Builder {
            this.logo = logo
            return this
        }

        /**
         * Build the validation SDK config
         */
        fun build(): ValidationsSDKConfig {
            return ValidationsSDKConfig(
                accentColor = accentColor,
                backgroundColor = backgroundColor,
                userId = userId,
                logo = logo
            )
        }
    }
}
