/*
 * Feeds ApiKeyManager.resolveApiKey keys built by jwt() and checks which ApiKeyException each
 * refusal raises. It then checks that ApiKeyManagerJavaHelper and the handler builder pass the
 * same refusal on.
 */
package com.cydeno.validations.apikey

import com.cydeno.sdk.CydenoSDKCredentials
import com.cydeno.sdk.ValidationsSDKConfig
import com.cydeno.sdk.ValidationsSDKHandler
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

/** Only refusals are tested: no key here passes the check. */
class ApiKeyManagerTest {
    private val manager = ApiKeyManager()

    /**
     * Builds three dot-separated parts: a fixed header segment, the payload in unpadded URL-safe
     * Base64, and a literal signature.
     */
    private fun jwt(payload: String) = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".sig"

    @Test
    fun malformedKeysAreInvalidFormat() {
        // Each of these counts as a format error: a blank key, two parts, four parts, a payload
        // that isn't Base64, a JSON array payload, and an object without application_id.
        val keys = listOf(" ", "a.b", "a.b.c.d", "e30.!!!.sig", jwt("[1]"), jwt("""{"exp":0,"key_type":"sdk"}"""))
        for (key in keys) {
            assertFailsWith<ApiKeyException.InvalidJwtFormat>(key) { manager.resolveApiKey(key, "app") }
        }
    }

    @Test
    fun missingClaimsAreNamed() {
        assertFailsWith<ApiKeyException.MissingExpiration> {
            manager.resolveApiKey(jwt("""{"exp":"soon","key_type":"sdk","application_id":"app"}"""), "app")
        }
        assertFailsWith<ApiKeyException.MissingKeyType> {
            // Exp 0 would be expired, yet the missing key_type is what is reported, so its
            // presence is checked first.
            manager.resolveApiKey(jwt("""{"exp":0,"application_id":"app"}"""), "app")
        }
    }

    @Test
    fun expiredKeyNamesItsUtcDate() {
        val e = assertFailsWith<ApiKeyException.ExpiredKey> {
            // 86399 is 24·3600 − 1 seconds, so the message shows the last second of the epoch's
            // first day, formatted in UTC.
            manager.resolveApiKey(jwt("""{"exp":86399,"key_type":"sdk","application_id":"app"}"""), "app")
        }
        assertEquals("API Key expired at: 1970-01-01 23:59:59 UTC. Must be valid key", e.getApiErrorMessage())
    }

    @Test
    fun keyOfAnotherTypeIsRefused() {
        // An expiry an hour ahead keeps the key from failing as expired, leaving key_type as the
        // refusal.
        val exp = TimeUtils.currentTimeSeconds() + 3600
        val e = assertFailsWith<ApiKeyException.InvalidKeyType> {
            manager.resolveApiKey(jwt("""{"exp":$exp,"key_type":"generator","application_id":"app"}"""), "app")
        }
        assertEquals("Invalid key_type: generator. Must be 'sdk'", e.message)
    }

    @Test
    fun helpersPassTheRefusalOnAndBuildKeepsTheKey() {
        val expired = jwt("""{"exp":1,"key_type":"sdk","application_id":"app"}""")
        assertFailsWith<ApiKeyException.ExpiredKey> { ApiKeyManagerJavaHelper.resolveApiKeyBlocking(expired, "app") }

        val config = ValidationsSDKConfig.Builder("user-1").logo("logo.png").build()
        val builder = ValidationsSDKHandler.Builder(CydenoSDKCredentials(expired), config)
        assertFailsWith<ApiKeyException.ExpiredKey> { runBlocking { builder.initialize("app") } }

        // build() still succeeds after initialize failed, keeping the key as given and the default
        // accent colour.
        val handler = builder.build()
        assertEquals(expired, handler.effectiveApiKey)
        assertEquals(ValidationsSDKConfig.DEFAULT_ACCENT_COLOR, handler.config.accentColor)
    }
}
