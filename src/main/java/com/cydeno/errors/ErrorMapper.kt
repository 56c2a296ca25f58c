package com.cydeno.errors

import com.cydeno.validations.models.ApiError
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Maps API responses and errors to ValidationApiError with HTTP code resolution.
 */
internal object ErrorMapper {
    /**
     * Maps an HTTP error response to ValidationApiError.
     *
     * @param httpCode The HTTP status code
     * @param responseBody The JSON response body (may be null or invalid)
     * @return Mapped ValidationApiError with HTTP code included
     */
    fun fromHttpResponse(
        httpCode: Int,
        responseBody: String?,
    ): ValidationApiError {
        // Parsed before the status check so every branch can reuse the server's message. It is
        // null when the body is blank or cannot be decoded.
        val apiError = parseApiError(responseBody)

        return when (httpCode) {
            403 -> {
                // Check for expired API key first
                if (apiError != null &&
                    apiError.message.contains("expired", ignoreCase = true) &&
                    apiError.message.contains("api key", ignoreCase = true)
                ) {
                    // Both phrases must appear, in any case. "API key has expired" maps here,
                    // while "token expired" stays Unknown with 403.
                    ValidationApiError.ExpiredApiKey(apiError)
                } else {
                    ValidationApiError.Unknown(httpCode, apiError?.message ?: "Forbidden", apiError)
                }
            }
            else -> {
                // All other HTTP errors are mapped to Unknown with the HTTP code
                ValidationApiError.Unknown(httpCode, apiError?.message ?: "Unknown error", apiError)
            }
        }
    }

    /**
     * Maps an ApiError to ValidationApiError.
     *
     * @param apiError The API error to map
     * @return Mapped ValidationApiError
     */
    fun fromApiError(apiError: ApiError): ValidationApiError =
        when {
            // Here the status comes from the decoded body, not from the transport response.
            apiError.http_code == 403 -> {
                // Check for expired API key first
                if (apiError.message.contains("expired", ignoreCase = true) &&
                    apiError.message.contains("api key", ignoreCase = true)
                ) {
                    ValidationApiError.ExpiredApiKey(apiError)
                } else {
                    ValidationApiError.Unknown(apiError.http_code, apiError.message, apiError)
                }
            }
            else -> ValidationApiError.Unknown(apiError.http_code, apiError.message, apiError)
        }

    private fun parseApiError(responseBody: String?): ApiError? {
        if (responseBody.isNullOrBlank()) return null
        // Any decoding failure yields null instead of throwing, so mapping an error never fails
        // itself.
        return try {
            json.decodeFromString(ApiError.serializer(), responseBody)
        } catch (e: SerializationException) {
            null
        } catch (e: Exception) {
            null
        }
    }

    private val json =
        Json {
            // Extra server fields are ignored, so new fields in the response do not break parsing.
            ignoreUnknownKeys = true
            isLenient = true
        }
}
