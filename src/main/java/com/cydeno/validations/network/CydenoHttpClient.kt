/*
 * Sends requests to the validations API through one Ktor client, which is either passed in or
 * built with JSON handling, logging and timeouts. The GET, form POST and JSON POST methods join a
 * path to baseUrl and add the shared headers through setupHeaders. putFile instead takes a full
 * URL and sends raw bytes without those headers. The client is shared by all calls, so close
 * should be the last call.
 */
package com.cydeno.validations.network

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * HTTP client for Cydeno API communication using Ktor
 */
class CydenoHttpClient(
    private val baseUrl: String = "https://api.validations.cydeno.com/v1",
    private val apiKey: String? = null,
    private val httpClient: HttpClient = createDefaultHttpClient()
) {

    companion object {
        /**
         * The default client ignores unknown JSON keys and accepts lenient JSON, logs at INFO, and
         * fails requests after 30 s or connections after 10 s.
         */
        private fun createDefaultHttpClient(): HttpClient {
            return HttpClient {
                install(ContentNegotiation) {
                    json(Json {
                        ignoreUnknownKeys = true
                        isLenient = true
                    })
                }
                install(Logging) {
                    level = LogLevel.INFO
                }
                install(HttpTimeout) {
                    requestTimeoutMillis = 30000
                    connectTimeoutMillis = 10000
                }
            }
        }
    }

    /**
     * Make a GET request to the Cydeno API
     */
    suspend fun get(endpoint: String): HttpResponse {
        // The endpoint is appended unchanged, so "/x" gives baseUrl + "/x" and a path without a
        // slash is glued straight onto "v1".
        val url = "$baseUrl$endpoint"

        return httpClient.request {
            url(url)
            // Headers are added while the method is still the builder's default, before it is set
            // to Get.
            setupHeaders(this)
            method = HttpMethod.Get
        }
    }

    /**
     * Make a POST request with form data
     */
    suspend fun postForm(formData: Map<String, String>): HttpResponse {
        return httpClient.post {
            url(baseUrl)
            setupHeaders(this)

            // Create form data
            val parameters = Parameters.build {
                // A subvalidations value that is blank, or any other key, is sent as a single
                // field unchanged.
                formData.forEach { (key, value) ->
                    if (key == "subvalidations" && value.trim().isNotEmpty()) {
                        // Split comma-separated subvalidations into repeated parameters
                        val subvalidations = value.trim().split(",")
                        // Only the whole value is trimmed, so "a, b" becomes two subvalidations
                        // fields, "a" and " b".
                        subvalidations.forEach { subvalidation ->
                            append(key, subvalidation)
                        }
                    } else {
                        append(key, value)
                    }
                }
            }

            setBody(FormDataContent(parameters))
        }
    }

    /**
     * Make a POST request with JSON body
     */
    suspend fun postJson(body: Any, endpoint: String = ""): HttpResponse {
        // With the default empty endpoint, the JSON is posted to baseUrl itself.
        val url = baseUrl + endpoint

        return httpClient.post {
            url(url)
            setupHeaders(this)
            contentType(ContentType.Application.Json)
            // Because the content type is JSON, ContentNegotiation serializes body with the
            // configured Json instance.
            setBody(body)
        }
    }

    /**
     * Make a PUT request for file uploads
     */
    suspend fun putFile(url: String, fileData: ByteArray, contentType: String = "video/mp4"): HttpResponse {
        // The URL is used as given and setupHeaders is skipped, so no API key or Accept header is
        // sent.
        return httpClient.put {
            url(url)
            header("Content-Type", contentType)
            setBody(fileData)
        }
    }

    /**
     * Set up common headers for API requests
     */
    private fun setupHeaders(requestBuilder: HttpRequestBuilder) {
        apiKey?.let { key ->
            requestBuilder.header("Cydeno-API-Key", key)
        }
        requestBuilder.header("Accept", "application/json")

        // Content-Type is set here only if the builder's method already equals Post when this
        // runs.
        if (requestBuilder.method == HttpMethod.Post) {
            requestBuilder.header("Content-Type", "application/x-www-form-urlencoded")
        }
    }

    /**
     * Close the HTTP client
     */
    fun close() {
        // This also closes a client passed in through the constructor, so later calls on this
        // instance cannot use it.
        httpClient.close()
    }
}
