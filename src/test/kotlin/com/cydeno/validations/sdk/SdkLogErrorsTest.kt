/*
 * Checks how the SDK log client reports errors. An invalid log is refused before any network call.
 * HTTP statuses map to error types that carry a retry flag. Exception messages keep some detail
 * values while redacting, dropping or shortening others.
 */
package com.cydeno.validations.sdk

import com.cydeno.validations.models.EventLevel
import com.cydeno.validations.models.EventType
import com.cydeno.validations.models.SDKEvent
import com.cydeno.validations.models.SDKLog
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class SdkLogErrorsTest {
    @Test
    fun invalidLogFailsWithItsTypeBeforeAnyRequest() = runBlocking {
        // Nothing listens on port 1: a request would fail as NETWORK_ERROR instead.
        val client = SdkLogClient("http://127.0.0.1:1/v1", "key", "1.0")
        // The "web" platform is what the assertions expect to be rejected; the expected message
        // names only android and ios.
        val log = SDKLog("1.0", "web", 0, events = listOf(SDKEvent(EventType.VIEW, "view_a", EventLevel.INFO)))
        val e = assertFailsWith<SdkLogException> { client.log(log) }
        client.close()
        assertEquals(SdkLogErrorType.INVALID_PLATFORM, e.errorType)
        assertEquals("Platform must be 'android' or 'ios'", e.message)
    }

    @Test
    fun httpStatusesMapToTypesThatKnowIfTheyAreRetryable() {
        val cases = listOf(
            401 to SdkLogErrorType.UNAUTHORIZED, 403 to SdkLogErrorType.UNAUTHORIZED, 408 to SdkLogErrorType.TIMEOUT,
            503 to SdkLogErrorType.SERVER_ERROR, 429 to SdkLogErrorType.REQUEST_FAILED,
        )
        for ((status, type) in cases) {
            val e = SdkLogException.fromHttpStatus(status)
            assertEquals(type, e.errorType)
            // Of these cases only 408 and 503 are retryable, so 401, 403 and 429 are not worth
            // repeating.
            assertEquals(status == 408 || status == 503, e.isRetryable)
        }
        assertEquals(true, SdkLogErrorType.NETWORK_ERROR.toException().isRetryable)
    }

    @Test
    fun messagesKeepSafeDetailsAndHideTheRest() {
        val long = "x".repeat(150)
        val e = SdkLogErrorType.SERVER_ERROR.toException(
            mapOf("status_code" to 500, "token" to "secret-token", "user" to "bob", "error" to long),
        )
        // Worked case: status_code appears as is, user becomes [redacted], the token entry is left
        // out altogether, and the 150-character error is cut to 100 characters followed by "...".
        assertEquals("Server error (status_code=500, user=[redacted], error=${long.take(100)}...)", e.message)

        val body = "b".repeat(300)
        // The 300-character body is cut to its first 256 characters with no "..." appended, unlike
        // the error detail above.
        assertEquals("Request failed (status_code=404, response_body=${body.take(256)})", SdkLogException.fromHttpStatus(404, body).message)
    }
}
