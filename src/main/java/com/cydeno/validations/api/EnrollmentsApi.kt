package com.cydeno.validations.api

import com.cydeno.validations.network.CydenoHttpClient
import com.cydeno.validations.platform.PlatformFileHandle
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * API for managing enrollments in Cydeno.
 *
 * This includes:
 * - Creating enrollments
 * - Uploading files via presigned URLs
 * - Retrieving enrollment status
 */
class EnrollmentsApi(private val httpClient: CydenoHttpClient) {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. A file of exactly this size passes; one byte more
     * fails.
     */
    companion object {
        /**
         * Maximum allowed file size in bytes for reference face uploads (10 MB).
         */
        const val MAX_FILE_SIZE_BYTES: Long = 10 * 1024 * 1024
    }

    /**
     * Creates a new enrollment.
     *
     * @param formData The form fields for the enrollment.
     * @return The HTTP response from the API.
     * @throws ValidationsException with FORM_DATA_EMPTY if formData is empty.
     * @throws ValidationsException with REQUEST_FAILED if the request fails.
     */
    suspend fun createEnrollment(formData: Map<String, String>): HttpResponse {
        // An empty map is rejected before any request is sent.
        if (formData.isEmpty()) {
            throw ValidationsException(ValidationsErrorType.FORM_DATA_EMPTY)
        }

        // Errors already typed as ValidationsException keep their type. Only other exceptions
        // become REQUEST_FAILED.
        return try {
            httpClient.postForm(formData)
        } catch (e: ValidationsException) {
            throw e
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            throw ValidationsException(ValidationsErrorType.REQUEST_FAILED, e)
        }
    }

    /**
     * Gets an enrollment by its ID.
     *
     * @param enrollmentId The ID of the enrollment to retrieve.
     * @return The HTTP response from the API.
     * @throws ValidationsException with EMPTY_ENROLLMENT_ID if enrollmentId is empty.
     * @throws ValidationsException with REQUEST_FAILED if the request fails.
     */
    suspend fun getEnrollment(enrollmentId: String): HttpResponse {
        if (enrollmentId.isEmpty()) {
            throw ValidationsException(ValidationsErrorType.EMPTY_ENROLLMENT_ID)
        }

        // The ID is appended to the client's enrollments path, e.g. "abc" becomes "/abc".
        val endpoint = "/$enrollmentId"

        return try {
            httpClient.get(endpoint)
        } catch (e: ValidationsException) {
            throw e
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            throw ValidationsException(ValidationsErrorType.REQUEST_FAILED, e)
        }
    }

    /**
     * Uploads a file to a presigned URL.
     *
     * @param uploadUrl The presigned upload URL.
     * @param fileData The file data as a byte array.
     * @param contentType The MIME type of the file.
     * @return The HTTP response from the API.
     * @throws ValidationsException with EMPTY_UPLOAD_URL if uploadUrl is empty.
     * @throws ValidationsException with EMPTY_FILE_DATA if fileData is empty.
     * @throws ValidationsException with UPLOAD_FAILED if the upload fails.
     */
    suspend fun uploadFile(uploadUrl: String, fileData: ByteArray, contentType: String = "image/jpeg"): HttpResponse {
        // The URL is checked before the data, so when both are empty the error is
        // EMPTY_UPLOAD_URL.
        if (uploadUrl.isEmpty()) {
            throw ValidationsException(ValidationsErrorType.EMPTY_UPLOAD_URL)
        }

        if (fileData.isEmpty()) {
            throw ValidationsException(ValidationsErrorType.EMPTY_FILE_DATA)
        }

        return try {
            httpClient.putFile(uploadUrl, fileData, contentType)
        } catch (e: ValidationsException) {
            throw e
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            throw ValidationsException(ValidationsErrorType.UPLOAD_FAILED, e)
        }
    }

    /**
     * Uploads a reference face file to a presigned URL.
     *
     * @param uploadUrl The presigned upload URL.
     * @param file The file to upload.
     * @param contentType The MIME type of the file. If null, uses file's contentType or defaults to "image/jpeg".
     * @return The HTTP response from the API.
     * @throws ValidationsException with EMPTY_UPLOAD_URL if uploadUrl is empty.
     * @throws ValidationsException with FILE_TOO_LARGE if the file exceeds [MAX_FILE_SIZE_BYTES].
     * @throws ValidationsException with EMPTY_FILE_DATA if the file has no data.
     * @throws ValidationsException with UPLOAD_FAILED if the upload fails.
     */
    suspend fun uploadReferenceFace(
        uploadUrl: String,
        file: PlatformFileHandle,
        contentType: String? = null
    ): HttpResponse {
        if (uploadUrl.isEmpty()) {
            throw ValidationsException(ValidationsErrorType.EMPTY_UPLOAD_URL)
        }

        // FILE_TOO_LARGE and EMPTY_FILE_DATA are thrown inside this try. The ValidationsException
        // catch must stay ahead of the generic one, or they would be rewrapped as UPLOAD_FAILED.
        return try {
            // Check file size against the platform-reported size before reading data
            val fileSize = file.getSize()
            // A null size skips the limit here; the bytes read are checked below instead.
            if (fileSize != null && fileSize > MAX_FILE_SIZE_BYTES) {
                throw ValidationsException(ValidationsErrorType.FILE_TOO_LARGE)
            }

            // A read failure here reaches the generic catch and is reported as UPLOAD_FAILED.
            val fileData = file.readAllBytes()

            if (fileData.size > MAX_FILE_SIZE_BYTES) {
                throw ValidationsException(ValidationsErrorType.FILE_TOO_LARGE)
            }

            if (fileData.isEmpty()) {
                throw ValidationsException(ValidationsErrorType.EMPTY_FILE_DATA)
            }

            // Precedence is the explicit argument, then the file's own content type, then
            // "image/jpeg".
            val finalContentType = contentType ?: file.contentType?.toString() ?: "image/jpeg"
            httpClient.putFile(uploadUrl, fileData, finalContentType)
        } catch (e: ValidationsException) {
            throw e
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            throw ValidationsException(ValidationsErrorType.UPLOAD_FAILED, e)
        }
    }
}
