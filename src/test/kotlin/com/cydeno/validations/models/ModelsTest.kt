/*
 * Checks what the request models put in their form maps, the type prefixes MetadataBuilder.build
 * adds to keys, and the code SDKLog.validate raises for each broken rule.
 */
package com.cydeno.validations.models

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.json.JsonPrimitive

class ModelsTest {
    @Test
    fun validationRequestFormHoldsOnlyTheSetFields() {
        val request = ValidationRequest(
            type = ValidationTypes.DOCUMENT_VALIDATION,
            country = Countries.CO,
            threshold = 0.8,
            subvalidations = listOf("a", "b"),
            allowed_retries = 2,
        )
        // user_authorized and check_manual_review_availability appear without being set, so both
        // default to true. The enums appear as their wire strings and the list as a comma-joined
        // string.
        val expected = mapOf(
            "type" to "document-validation",
            "user_authorized" to "true",
            "check_manual_review_availability" to "true",
            "country" to "CO",
            "threshold" to "0.8",
            "subvalidations" to "a,b",
            "allowed_retries" to "2",
        )
        assertEquals(expected, request.toFormData())
    }

    @Test
    fun enrollmentRequestFormLeavesNullsOut() {
        val form = EnrollmentRequest(user_authorized = false, account_id = "acc").toFormData()
        // The type defaults to face-recognition, false is kept, and null fields are dropped.
        assertEquals(mapOf("type" to "face-recognition", "user_authorized" to "false", "account_id" to "acc"), form)
    }

    @Test
    fun metadataKeysArePrefixedByValueType() {
        val metadata = MetadataBuilder.build(
            "id" to "x", "count" to 1, "big" to 2L, "value" to 1.5, "guest" to true,
            "s_done" to "y", "t_at" to 5, "other" to listOf(1),
        )
        // String gives s_, Int and Long give i_, Double gives f_ and Boolean gives b_. Keys
        // already starting with s_ or t_ stay as they are, and other values become s_ strings,
        // with listOf(1) giving "[1]".
        val expected = mapOf(
            "s_id" to JsonPrimitive("x"), "i_count" to JsonPrimitive(1), "i_big" to JsonPrimitive(2L),
            "f_value" to JsonPrimitive(1.5), "b_guest" to JsonPrimitive(true), "s_done" to JsonPrimitive("y"),
            "t_at" to JsonPrimitive(5), "s_other" to JsonPrimitive("[1]"),
        )
        assertEquals(expected, metadata)
    }

    @Test
    fun sdkLogValidationEnforcesItsLimits() {
        fun event(name: String = "ok", duration: Long? = 0) = SDKEvent(EventType.VIEW, name, EventLevel.INFO, duration_ms = duration)
        fun log(version: String = "1.0", platform: String = "IOS", events: List<SDKEvent> = listOf(event())) =
            SDKLog(version, platform, 0, events = events)

        // The bounds are inclusive: MAX_EVENTS_PER_REQUEST events with 35-character names pass.
        log(events = List(SDKLog.MAX_EVENTS_PER_REQUEST) { event("e".repeat(35)) }).validate()
        // Each case breaks one rule. A blank version counts as empty, "web" is not an accepted
        // platform, and 51 events exceed the limit. A 36-character name is one too many, and a
        // negative duration fails while 0 passes.
        val cases = listOf(
            log(version = " ") to SdkLogValidationCode.EMPTY_SDK_VERSION,
            log(platform = "") to SdkLogValidationCode.EMPTY_PLATFORM,
            log(platform = "web") to SdkLogValidationCode.INVALID_PLATFORM,
            log(events = emptyList()) to SdkLogValidationCode.EMPTY_EVENTS,
            log(events = List(51) { event() }) to SdkLogValidationCode.TOO_MANY_EVENTS,
            log(events = listOf(event(" "))) to SdkLogValidationCode.INVALID_EVENT_NAME,
            log(events = listOf(event("e".repeat(36)))) to SdkLogValidationCode.EVENT_NAME_TOO_LONG,
            log(events = listOf(event(duration = -1))) to SdkLogValidationCode.INVALID_DURATION,
        )
        for ((log, code) in cases) {
            assertEquals(code, assertFailsWith<SdkLogValidationException> { log.validate() }.code)
        }
    }
}
