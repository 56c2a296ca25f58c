package com.cydeno.validations

import com.cydeno.validations.api.EnrollmentsApi
import com.cydeno.validations.api.ImageEvaluationApi
import com.cydeno.validations.api.ValidationsApi
import com.cydeno.validations.network.CydenoHttpClient

/**
 * Main client for the Cydeno Validations API.
 *
 * This is the primary entry point for interacting with Cydeno's document
 * validation and identity verification APIs.
 *
 * Example usage:
 * ```kotlin
 * val client = CydenoValidations("your-api-key")
 *
 * // Create an enrollment
 * val enrollmentResponse = client.enrollments.createEnrollment(formData)
 * ```
 */
class CydenoValidations(
    apiKey: String,
    baseUrl: String = "https://api.validations.cydeno.com/v1"
) {
    /**
     * Each API gets its own client rooted under baseUrl, so a baseUrl ending in "/" yields paths
     * like "…/v1//validations".
     */
    private val validationsHttpClient = CydenoHttpClient("$baseUrl/validations", apiKey)
    private val enrollmentsHttpClient = CydenoHttpClient("$baseUrl/enrollments", apiKey)
    private val evaluateImageHttpClient = CydenoHttpClient("$baseUrl/evaluate-image", apiKey)

    /** API for creating and retrieving validations. */
    val validations: ValidationsApi = ValidationsApi(validationsHttpClient)

    /** API for creating enrollments, uploading files, and retrieving enrollment status. */
    val enrollments: EnrollmentsApi = EnrollmentsApi(enrollmentsHttpClient)

    /** API for evaluating images. */
    val imageEvaluation: ImageEvaluationApi = ImageEvaluationApi(evaluateImageHttpClient)

    /** API for creating and retrieving validations (short alias). */
    @Deprecated(
        message = "Use 'validations' property instead. This property will be removed in a future version.",
        replaceWith = ReplaceWith("validations"),
        level = DeprecationLevel.WARNING
    )
    /**
     * Returns the same instance as validations on every access, not a new one.
     */
    val api: ValidationsApi get() = validations

    /**
     * Closes all HTTP clients and releases resources.
     */
    fun close() {
        // Closes all three clients together; the validations, enrollments and imageEvaluation
        // properties still point at them afterwards.
        validationsHttpClient.close()
        enrollmentsHttpClient.close()
        evaluateImageHttpClient.close()
    }
}
