/*
 * Wraps an SdkLogValidationCode in an exception, handing the superclass a fixed message chosen
 * from that code while exposing the code itself for branching.
 */
package com.cydeno.validations.models

class SdkLogValidationException(
    val code: SdkLogValidationCode
) : Exception(getMessage(code)) {
    
    companion object {
        /**
         * Companion-level because it runs during superclass construction, before any instance
         * exists.
         */
        private fun getMessage(code: SdkLogValidationCode): String {
            // No else branch, so a new code fails compilation until it gets a message.
            return when (code) {
                SdkLogValidationCode.EMPTY_SDK_VERSION -> "SDK version is empty"
                SdkLogValidationCode.EMPTY_PLATFORM -> "Platform is empty"
                SdkLogValidationCode.INVALID_PLATFORM -> "Platform must be 'android' or 'ios'"
                SdkLogValidationCode.EMPTY_EVENTS -> "Events list is empty"
                SdkLogValidationCode.TOO_MANY_EVENTS -> "Too many events per request (maximum 50)"
                SdkLogValidationCode.INVALID_EVENT_NAME -> "Event name cannot be blank"
                SdkLogValidationCode.EVENT_NAME_TOO_LONG -> "Event name exceeds 35 characters"
                SdkLogValidationCode.INVALID_DURATION -> "Duration must be non-negative"
            }
        }
    }
}
