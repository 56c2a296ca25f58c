package com.cydeno.validations.sdk

import com.cydeno.validations.models.SDKLog
import com.cydeno.validations.models.SDKLogResponse
import com.cydeno.validations.models.SdkLogValidationException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.DEFAULT
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Client for logging SDK events to the API.
 *
 * This client handles:
 * - Automatic retries with exponential backoff
 * - Timeout configuration
 * - Proper error handling and classification
 * - Request validation
 *
 * @property baseUrl Base URL for the API
 * @property apiKey API key for authentication (sent in Cydeno-API-Key header)
 * @property sdkVersion SDK version string (e.g., "1.0.0")
 * @property httpClient Optional custom HTTP client with all plugins pre-configured.
 *                      If provided, the caller is responsible for configuring all required
 *                      plugins (ContentNegotiation, HttpRequestRetry, HttpTimeout, Logging).
 *                      If null, a default HttpClient with all required plugins will be created.
 *
 */
class SdkLogClient(
    private val baseUrl: String = "https://api.validations.example/v1",
    private val apiKey: String,
    private val sdkVersion: String,
    httpClient: HttpClient? = null
) {
    // Use provided client or create default one
    private val externalHttpClient: HttpClient? = httpClient
    /**
     * The client is built here only when none is supplied, so exactly one of the two fields is
     * non-null. close() later relies on this to tell an owned client from a borrowed one.
     */
    private val internalHttpClient: HttpClient? = if (httpClient == null) {
        createDefaultHttpClient()
    } else {
        null
    }

    private fun getHttpClient(): HttpClient {
        // Given the constructor rule above, this error branch cannot be reached.
        return externalHttpClient ?: internalHttpClient ?: error("HttpClient not initialized")
    }

    companion object {
        private const val SDK_NAME = "cydeno-validations-sdk"

        /**
         * Creates a default HttpClient with all required plugins configured.
         *
         * This function creates an HttpClient with:
         * - ContentNegotiation with JSON serialization
         * - HttpRequestRetry with exponential backoff
         * - HttpTimeout with request, connect and socket timeouts
         * - Logging with API key sanitization
         *
         * @return A configured HttpClient ready for use with SdkLogClient
         */
        fun createDefaultHttpClient(): HttpClient {
            return HttpClient {
                install(ContentNegotiation) {
                    json(
                        Json {
                            // Unknown response fields are skipped, so new server fields do not
                            // break decoding.
                            ignoreUnknownKeys = true
                            isLenient = true
                            // Fields left at their default values are still written into the
                            // request body.
                            encodeDefaults = true
                        }
                    )
                }

                // The later retryIf replaces the response condition set by retryOnServerErrors, so
                // 429 responses are retried as well as 5xx.
                install(HttpRequestRetry) {
                    // Retry up to 3 times
                    retryOnServerErrors(maxRetries = 3)
                    // Timeouts count as retryable exceptions, so one log call can take several
                    // timeout periods before it fails.
                    retryOnException(maxRetries = 3, retryOnTimeout = true)

                    // Exponential backoff capped at 10s
                    exponentialDelay(
                        maxDelayMs = 10000
                    )

                    // Only retry on 5xx server errors and 429 rate limit
                    retryIf { _, response ->
                        response.status.value in 500..599 || response.status.value == 429
                    }
                }

                install(Logging) {
                    // HEADERS level writes request headers to the log, which is why the API key
                    // header is sanitized below.
                    level = LogLevel.HEADERS
                    logger = Logger.DEFAULT

                    // Hide the API key in logged headers
                    sanitizeHeader { header ->
                        header == "Cydeno-API-Key"
                    }
                }

                install(HttpTimeout) {
                    requestTimeoutMillis = 30_000
                    connectTimeoutMillis = 10_000
                    socketTimeoutMillis = 30_000
                }
            }
        }
    }

    /**
     * Logs an SDK event to the API.
     *
     * This function:
     * 1. Validates the SDKLog
     * 2. Sends the request
     * 3. Returns success response or throws typed exception
     *
     * @param sdkLog The SDK log data to send
     * @return SDKLogResponse on success
     * @throws SdkLogException with specific error type and metadata on failure
     */
    suspend fun log(sdkLog: SDKLog): SDKLogResponse {
        // 1. Pre-validate before sending
        try {
            // Validation runs on the log as given, before normalization. Invalid input fails here
            // without any network call.
            sdkLog.validate()
        } catch (e: SdkLogValidationException) {
            // Pre-validation failure, map to specific error type
            val errorType = SdkLogErrorType.fromValidationCode(e.code)
            // This is thrown outside the request try block, so the network catch clauses never
            // rewrap it.
            throw errorType.toException(cause = e)
        }

        // 2. Normalize the log before sending
        val normalizedLog = sdkLog.normalized()

        // 3. Send request with error handling
        return try {
            // The timeout catches must stay above the IOException catch. SocketTimeoutException is
            // an IOException, and moving them down would report timeouts as NETWORK_ERROR.
            val httpResponse = getHttpClient().post("$baseUrl/sdk/log") {
                header("Cydeno-API-Key", apiKey)
                header("User-Agent", buildUserAgent())
                contentType(ContentType.Application.Json)
                accept(ContentType.Application.Json)
                setBody(normalizedLog)
            }

            // 4. Handle HTTP response
            if (httpResponse.status.isSuccess()) {
                // Success - return response
                httpResponse.body<SDKLogResponse>()
            } else {
                // HTTP error - map to specific exception
                val responseBody = try {
                    // If the error body cannot be read, it becomes null, so the status-based
                    // exception is still thrown.
                    httpResponse.bodyAsText()
                } catch (e: Exception) {
                    null
                }
                // This is thrown inside the try block. The SdkLogException catch rethrows it
                // unchanged, so the generic Exception catch does not turn it into REQUEST_FAILED.
                throw SdkLogException.fromHttpStatus(
                    statusCode = httpResponse.status.value,
                    responseBody = responseBody
                )
            }
        } catch (e: SdkLogException) {
            // Already a typed exception, rethrow
            throw e
        } catch (e: TimeoutCancellationException) {
            // Timeout
            throw SdkLogErrorType.TIMEOUT.toException(cause = e)
        } catch (e: ConnectTimeoutException) {
            // Network timeout
            throw SdkLogErrorType.TIMEOUT.toException(
                details = mapOf("type" to "connect_timeout"),
                cause = e
            )
        } catch (e: SocketTimeoutException) {
            // Socket timeout
            throw SdkLogErrorType.TIMEOUT.toException(
                details = mapOf("type" to "socket_timeout"),
                cause = e
            )
        } catch (e: IOException) {
            // Network error
            throw SdkLogErrorType.NETWORK_ERROR.toException(
                details = mapOf("error" to (e.message ?: "unknown")),
                cause = e
            )
        } catch (e: Exception) {
            // A cancelled caller gets its own cancellation, not REQUEST_FAILED
            currentCoroutineContext().ensureActive()
            // Unknown error
            throw SdkLogErrorType.REQUEST_FAILED.toException(
                details = mapOf(
                    "error_type" to (e::class.simpleName ?: "unknown"),
                    "error_message" to (e.message ?: "unknown")
                ),
                cause = e
            )
        }
    }

    /**
     * Builds the User-Agent header value.
     * Format: cydeno-validations-sdk/{version}
     */
    private fun buildUserAgent(): String {
        // With sdkVersion "1.0.0" this gives "cydeno-validations-sdk/1.0.0".
        return "$SDK_NAME/$sdkVersion"
    }

    /**
     * Closes the HTTP client and releases resources.
     */
    fun close() {
        // Only a client this instance created is closed. A client passed to the constructor stays
        // open, and its caller must close it.
        internalHttpClient?.close()
    }
}
