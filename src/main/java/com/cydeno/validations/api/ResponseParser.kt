/*
 * Turns Ktor responses into the enrollment and validation models by letting body() pick its target
 * type from each function's declared return type, so the caller must pass a response whose payload
 * fits the named model.
 */
package com.cydeno.validations.api

import com.cydeno.validations.models.EnrollmentResponse
import com.cydeno.validations.models.EnrollmentStatusResponse
import com.cydeno.validations.models.ValidationCreateResponse
import com.cydeno.validations.models.ValidationDetailResponse
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

/**
 * Small helpers for consuming typed Ktor responses.
 */
internal object ResponseParser {

    suspend fun parseEnrollmentResponse(response: HttpResponse): EnrollmentResponse {
        return response.body()
    }

    suspend fun parseValidationCreateResponse(response: HttpResponse): ValidationCreateResponse {
        return response.body()
    }

    suspend fun parseValidationDetailResponse(response: HttpResponse): ValidationDetailResponse {
        return response.body()
    }

    suspend fun parseEnrollmentStatusResponse(response: HttpResponse): EnrollmentStatusResponse {
        return response.body()
    }

    /**
     * The String return type makes body() read the raw payload as text instead of deserializing it
     * into a model.
     */
    suspend fun bodyAsText(response: HttpResponse): String {
        return response.body()
    }
}
