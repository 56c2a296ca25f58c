package com.cydeno.validations.apikey

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * JWT decoder for extracting claims from API keys.
 */
@OptIn(ExperimentalEncodingApi::class)
class JwtDecoder {

    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Extracts expiration time, key type, and application ID from a JWT token.
     *
     * @param jwt The JWT string to decode
     * @return Triple of (expiration timestamp, key type, application ID)
     * @throws ApiKeyException.InvalidJwtFormat if the JWT is malformed
     * @throws ApiKeyException.MissingExpiration if the exp claim is missing
     * @throws ApiKeyException.MissingKeyType if the key_type claim is missing
     */
    fun extractJwtData(jwt: String): Triple<Long, String, String> {
        if (jwt.isBlank()) {
            throw ApiKeyException.InvalidJwtFormat()
        }

        val payload = decodePayload(jwt)

        // Extract expiration
        val exp = payload["exp"]?.jsonPrimitive?.content?.toLongOrNull()
            ?: throw ApiKeyException.MissingExpiration()

        // Extract key type
        val keyType = payload["key_type"]?.jsonPrimitive?.content
            ?: throw ApiKeyException.MissingKeyType()

        // Extract application ID
        val applicationId = payload["application_id"]?.jsonPrimitive?.content
            ?: throw ApiKeyException.InvalidJwtFormat()

        // Claims are checked in order, so the first missing one picks the exception; a non-integer
        // exp counts as missing.
        return Triple(exp, keyType, applicationId)
    }

    /**
     * Decodes the JWT payload (second part of the token).
     */
    private fun decodePayload(jwt: String): JsonObject {
        try {
            // Exactly three dot-separated segments are required, and only the middle one is read.
            val parts = jwt.split(".")
            if (parts.size != 3) {
                throw ApiKeyException.InvalidJwtFormat()
            }

            val payload = parts[1]

            // Add padding if needed for Base64 decoding
            val decodedBytes = base64UrlDecode(payload)
            val payloadString = decodedBytes.decodeToString()

            return json.parseToJsonElement(payloadString).jsonObject
        } catch (e: ApiKeyException) {
            // Rethrown as is so the generic catch below does not rewrap it.
            throw e
        } catch (e: Exception) {
            // Bad Base64 or a payload that is not a JSON object ends up here as InvalidJwtFormat.
            throw ApiKeyException.InvalidJwtFormat()
        }
    }

    /**
     * Custom Base64 URL decoder that handles padding automatically.
     */
    private fun base64UrlDecode(input: String): ByteArray {
        // Convert URL-safe characters back to standard Base64
        var base64 = input
            .replace('-', '+')
            .replace('_', '/')

        // Add padding if needed
        when (base64.length % 4) {
            // Lengths of 2 or 3 mod 4 get padded, e.g. "eyJ" becomes "eyJ="; length 1 mod 4 stays
            // unpadded and decoding throws.
            2 -> base64 += "=="
            3 -> base64 += "="
        }

        return Base64.decode(base64)
    }
}
