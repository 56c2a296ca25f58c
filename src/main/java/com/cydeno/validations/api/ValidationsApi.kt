package com.cydeno.validations.api

import com.cydeno.validations.network.CydenoHttpClient
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Validations API for the biometric validation service.
 * 
 * Provides methods to create validation sessions, retrieve validation results,
 * and upload files as part of the validation flow.
 * 
 * @property httpClient The HTTP client used for making API requests
 */
class ValidationsApi(private val httpClient: CydenoHttpClient) {
    
    /**
     * Creates a new validation session.
     * 
     * @param formData The form data sent in the POST, containing validation parameters
     * @return HttpResponse returned by the server
     * @throws ValidationsException with FORM_DATA_EMPTY if formData is empty
     * @throws ValidationsException with REQUEST_FAILED if the HTTP request fails
     */
    suspend fun createValidation(formData: Map<String, String>): HttpResponse {
        // Rejecting an empty map here means no request is sent for it.
        if (formData.isEmpty()) {
            throw ValidationsException(ValidationsErrorType.FORM_DATA_EMPTY)
        }
        return try {
            httpClient.postForm(formData)
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            // Any Exception from the post becomes REQUEST_FAILED, with the original kept as the
            // cause.
            throw ValidationsException(ValidationsErrorType.REQUEST_FAILED, e)
        }
    }
    
    /**
     * Retrieves the result of a validation session.
     * 
     * @param validationId The validation identifier
     * @return HttpResponse containing validation result details
     * @throws ValidationsException with EMPTY_VALIDATION_ID if validationId is empty
     * @throws ValidationsException with REQUEST_FAILED if the HTTP request fails
     */
    suspend fun getValidation(validationId: String): HttpResponse {
        if (validationId.isEmpty()) {
            throw ValidationsException(ValidationsErrorType.EMPTY_VALIDATION_ID)
        }
        // For "abc" the endpoint is "/abc?show_details=true"; the id is inserted as-is, and
        // show_details asks for the detailed result.
        val endpoint = "/${validationId}?show_details=true"
        return try {
            httpClient.get(endpoint)
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            throw ValidationsException(ValidationsErrorType.REQUEST_FAILED, e)
        }
    }
    
    /**
     * Uploads a file to the specified URL.
     * 
     * @param uploadUrl The upload URL where the file will be uploaded
     * @param fileData The file data to upload
     * @param contentType The content type of the file, defaults to "video/mp4"
     * @return HttpResponse indicating the upload result
     * @throws ValidationsException with EMPTY_UPLOAD_URL if uploadUrl is empty
     * @throws ValidationsException with EMPTY_FILE_DATA if fileData is empty
     * @throws ValidationsException with UPLOAD_FAILED if the HTTP request fails
     */
    suspend fun uploadFile(
        uploadUrl: String,
        fileData: ByteArray,
        contentType: String = "video/mp4"
    ): HttpResponse {
        // The URL is checked before the data, so a call with both empty reports EMPTY_UPLOAD_URL.
        if (uploadUrl.isEmpty()) {
            throw ValidationsException(ValidationsErrorType.EMPTY_UPLOAD_URL)
        }
        if (fileData.isEmpty()) {
            throw ValidationsException(ValidationsErrorType.EMPTY_FILE_DATA)
        }
        return try {
            // The full uploadUrl is passed to putFile, unlike the relative endpoint used by
            // getValidation.
            httpClient.putFile(uploadUrl, fileData, contentType)
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            // Any Exception from the upload becomes UPLOAD_FAILED, with the original kept as the
            // cause.
            throw ValidationsException(ValidationsErrorType.UPLOAD_FAILED, e)
        }
    }
}
