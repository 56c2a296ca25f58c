package com.cydeno.validations.api

import android.content.ContentResolver
import android.net.Uri
import com.cydeno.validations.CydenoValidations
import com.cydeno.validations.models.EnrollmentResponse
import com.cydeno.validations.models.EnrollmentStatusResponse
import com.cydeno.validations.models.FileUploadResponse
import com.cydeno.validations.models.ImageEvaluationRequest
import com.cydeno.validations.models.ImageEvaluationResponse
import com.cydeno.validations.models.ValidationCreateResponse
import com.cydeno.validations.models.ValidationDetailResponse
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import java.io.File
import java.util.Locale
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Java-friendly helper wrapper for the Validations API client.
 * This class allows Java apps to easily interact with the CydenoValidations SDK.
 *
 * Constructed with an existing CydenoValidations instance and the CoroutineScope used for async work:
 * `ValidationsApiJavaHelper(cydenoValidations, scope)`
 */
class ValidationsApiJavaHelper {
    private val validationsApi: ValidationsApi
    private val enrollmentsApi: EnrollmentsApi
    private val imageEvaluationApi: ImageEvaluationApi
    private val cydenoValidations: CydenoValidations
    private val scope: CoroutineScope

    /**
     * Constructor that takes a CydenoValidations instance.
     *
     * @param cydenoValidations The CydenoValidations instance to use for API calls
     * @param scope The CoroutineScope to use for async operations.
     */
    constructor(cydenoValidations: CydenoValidations, scope: CoroutineScope) {
        // The three API objects are taken from cydenoValidations once, here. They share its
        // lifecycle, and close() ends it for all of them.
        this.cydenoValidations = cydenoValidations
        this.scope = scope
        this.validationsApi = cydenoValidations.validations
        this.enrollmentsApi = cydenoValidations.enrollments
        this.imageEvaluationApi = cydenoValidations.imageEvaluation
    }

    companion object {
        // 150 MB
        private const val MAX_FILE_SIZE_BYTES = 157286400
        private const val DEFAULT_TIMEOUT_SECONDS = 300L
        private const val DEFAULT_MAX_CONSECUTIVE_ERRORS = 3
        private const val INITIAL_BACKOFF_DELAY_MS = 1000L
        private const val MAX_BACKOFF_DELAY_MS = 30000L
        private const val BACKOFF_MULTIPLIER = 2.0
        private const val UPLOAD_MAX_RETRIES = 2
        private const val UPLOAD_BASE_DELAY_MS = 1000L
        private const val UPLOAD_MAX_DELAY_MS = 4000L

        /**
         * ignoreUnknownKeys lets responses carry fields the models lack without failing decoding.
         * isLenient also accepts non-strict JSON such as unquoted strings.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
    }

    /**
     * Creates a new validation.
     *
     * @param formData A map of form data for the validation request.
     * @param callback Callback to receive the validation creation response.
     */
    fun createValidation(formData: Map<String, String>, callback: ValidationsCallback<ValidationCreateResponse, String>) {
        scope.launch(Dispatchers.IO) {
            try {
                val response: HttpResponse = validationsApi.createValidation(formData)
                val statusCode = response.status.value
                // The body is read on the IO dispatcher, because bodyAsText suspends on the
                // network. Only the already-read status and text cross to Main.
                val responseBody = response.bodyAsText()
                // Every callback in this class runs on Dispatchers.Main, so a Main dispatcher must
                // be available wherever this helper is used.
                withContext(Dispatchers.Main) {
                    if (statusCode in 200..299) {
                        // Decoding runs inside the Main context. A decode failure is thrown out of
                        // withContext into the catch below and becomes onError.
                        callback.onResult(json.decodeFromString(ValidationCreateResponse.serializer(), responseBody))
                    } else {
                        callback.onError("HTTP $statusCode: $responseBody")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback.onError(e.message ?: "Unknown error")
                }
            }
        }
    }

    /**
     * Gets validation details by ID.
     *
     * @param validationId The ID of the validation to retrieve.
     * @param callback Callback to receive the validation details response.
     */
    fun getValidation(validationId: String, callback: ValidationsCallback<ValidationDetailResponse, String>) {
        scope.launch(Dispatchers.IO) {
            try {
                val response: HttpResponse = validationsApi.getValidation(validationId)
                val statusCode = response.status.value
                val responseBody = response.bodyAsText()
                withContext(Dispatchers.Main) {
                    if (statusCode in 200..299) {
                        callback.onResult(json.decodeFromString(ValidationDetailResponse.serializer(), responseBody))
                    } else {
                        callback.onError("HTTP $statusCode: $responseBody")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback.onError(e.message ?: "Unknown error")
                }
            }
        }
    }
    
    /**
     * Polls validation details until validation_status is no longer "pending".
     * Includes nuanced policies for handling 4xx and 5xx responses:
     * - 4xx responses: Immediately stop polling and report error
     * - 5xx responses: Retry with exponential backoff
     * 
     * Configuration:
     * - Timeout: 5 minutes (300000ms)
     * - Max consecutive errors: 3
     * - Initial backoff delay: 1000ms
     * - Max backoff delay: 30000ms
     * - Backoff multiplier: 2.0
     * 
     * @param validationId The ID of the validation to retrieve.
     * @param callback Callback to receive the validation details response.
     *                 onResult is called when validation_status != "pending".
     *                 onError is called when polling fails after max consecutive errors or timeout.
     * @return A Job that can be used to cancel the polling operation.
     */
    fun pollValidation(validationId: String, callback: ValidationsCallback<ValidationDetailResponse, String>): Job {
        // The returned Job belongs to the caller's scope, so cancelling that scope also stops
        // polling. Exactly one terminal callback is made unless the Job is cancelled first.
        return scope.launch(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()
            val timeoutMs = DEFAULT_TIMEOUT_SECONDS * 1000L
            var currentAttempt = 0
            var consecutiveErrors = 0
            var lastException: Exception? = null
            var lastStatusCode: Int = 0
            var lastResponseBody: String = ""
            
            while (true) {
                // Check timeout
                val elapsedTimeMs = System.currentTimeMillis() - startTime
                // Elapsed time includes the backoff delays and request time. The check runs only
                // at the top of the loop, so an in-flight request is never cut off, and the whole
                // run can exceed 300 s by one request's duration.
                if (elapsedTimeMs >= timeoutMs) {
                    withContext(Dispatchers.Main) {
                        callback.onError("Polling timed out after $DEFAULT_TIMEOUT_SECONDS seconds")
                    }
                    return@launch
                }
                
                // Check max consecutive errors
                if (consecutiveErrors >= DEFAULT_MAX_CONSECUTIVE_ERRORS) {
                    // This check runs after the backoff, so the error that reaches the limit is
                    // reported only after one more delay and before any further request.
                    withContext(Dispatchers.Main) {
                        // lastException is null when the latest round was a 2xx, which clears it.
                        // In that case the message falls back to the last HTTP status and body.
                        val reason = lastException?.message ?: "HTTP $lastStatusCode: $lastResponseBody"
                        callback.onError("Polling failed after $DEFAULT_MAX_CONSECUTIVE_ERRORS consecutive errors: $reason")
                    }
                    return@launch
                }
                
                try {
                    // Query validation status
                    val response: HttpResponse = validationsApi.getValidation(validationId)
                    val statusCode = response.status.value
                    val responseBody = response.bodyAsText()
                    lastStatusCode = statusCode
                    lastResponseBody = responseBody
                    
                    // 4xx policy: Immediately stop polling and report error
                    if (statusCode in 400..499) {
                        // A 4xx ends polling on its first occurrence. It is not counted in
                        // consecutiveErrors and does not wait for the timeout.
                        withContext(Dispatchers.Main) {
                            callback.onError("HTTP $statusCode: $responseBody")
                        }
                        return@launch
                    }
                    
                    // A 5xx leaves consecutiveErrors and lastException unchanged and goes straight
                    // to the shared backoff delay below.
                    if (statusCode in 500..599) {
                        // 5xx policy: Retry with exponential backoff
                    } else if (!(statusCode in 200..299)) {
                        // Other non-2xx status codes count as errors and are retried
                        consecutiveErrors++
                        lastException = Exception("Unexpected HTTP status: $statusCode")
                    } else {
                        lastException = null
                        
                        // Parse response
                        try {
                            // A malformed or non-conforming 2xx body counts as one consecutive
                            // error and is polled again, not reported at once.
                            val validation = json.decodeFromString(ValidationDetailResponse.serializer(), responseBody)
                            
                            // Check validation status
                            val status = validation.validation_status.lowercase(Locale.ROOT)
                            // Locale.ROOT keeps the comparison independent of the device locale,
                            // and "PENDING" in any case still means pending.
                            if (status != "pending") {
                                // Validation is complete
                                withContext(Dispatchers.Main) {
                                    callback.onResult(validation)
                                }
                                return@launch
                            }
                        } catch (e: Exception) {
                            consecutiveErrors++
                            lastException = Exception("Failed to parse validation response", e)
                        }
                    }
                } catch (e: Exception) {
                    // Handle network errors and other exceptions
                    consecutiveErrors++
                    lastException = e
                }
                
                // Delays run 1000, 2000, 4000, 8000, 16000 ms, then min(32000, 30000) = 30000 ms
                // for every later round, since currentAttempt grows every round, including a 2xx
                // that is still pending. The 300 s timeout stops the loop after about 14 rounds,
                // far below the point where 1000 × 2^currentAttempt would overflow a Long.
                val backoffDelay = min(INITIAL_BACKOFF_DELAY_MS * BACKOFF_MULTIPLIER.pow(currentAttempt).toLong(), MAX_BACKOFF_DELAY_MS)
                currentAttempt++
                delay(backoffDelay)
            }
        }
    }

    /**
     * Uploads a file to the provided upload URL.
     *
     * @param uploadUrl   The URL to which the file should be uploaded.
     * @param file        The file to upload as a [File] object.
     * @param contentType The MIME type of the file.
     * @param callback    Callback to receive the upload response.
     */
    fun uploadFile(uploadUrl: String, file: File, contentType: String, callback: ValidationsCallback<FileUploadResponse, String>) {
        scope.launch(Dispatchers.IO) {
            try {
                // File.length() is checked before reading, so an oversized file is never loaded.
                // The limit is 150 × 1024 × 1024 = 157286400 bytes. A missing file reports length
                // 0, so it passes this check and fails in readBytes, which sends the error to
                // onError.
                if (file.length() > MAX_FILE_SIZE_BYTES) {
                    throw IllegalArgumentException("File exceeds maximum size of $MAX_FILE_SIZE_BYTES bytes")
                }
                // The bytes are read once before the loop, so every retry resends the same content
                // without touching the file again.
                val fileBytes = file.readBytes()
                
                // Retry failed uploads with exponential backoff
                var attempt = 0
                var response: HttpResponse? = null
                while (response == null) {
                    try {
                        response = validationsApi.uploadFile(uploadUrl, fileBytes, contentType)
                    } catch (e: Exception) {
                        // Only thrown exceptions are retried. A response with any status,
                        // including 5xx, ends the loop and is reported as is.
                        if (attempt >= UPLOAD_MAX_RETRIES) throw e
                        // With UPLOAD_MAX_RETRIES = 2 there are at most three attempts, with waits
                        // of 1000 ms (1 shl 0) and 2000 ms (1 shl 1). The 4000 ms cap is never
                        // reached at this retry count.
                        delay(min(UPLOAD_BASE_DELAY_MS * (1L shl attempt), UPLOAD_MAX_DELAY_MS))
                        attempt++
                    }
                }
                // The loop exits only once response has been assigned, so it is non-null here.
                val statusCode = response!!.status.value
                val responseBody = response.bodyAsText()
                withContext(Dispatchers.Main) {
                    if (statusCode in 200..299) {
                        callback.onResult(FileUploadResponse(statusCode, responseBody))
                    } else {
                        callback.onError("Upload failed with HTTP $statusCode: $responseBody")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback.onError(e.message ?: "File upload failed")
                }
            }
        }
    }

    /**
     * Evaluates an image for quality, format, and preprocessing requirements.
     *
     * @param request The image evaluation request containing the image and validation parameters.
     * @param callback Callback to receive the evaluation response.
     */
    fun evaluateImage(request: ImageEvaluationRequest, callback: ValidationsCallback<ImageEvaluationResponse, String>) {
        scope.launch(Dispatchers.IO) {
            try {
                val response: HttpResponse = imageEvaluationApi.evaluateImage(request)
                val statusCode = response.status.value
                val responseBody = response.bodyAsText()
                withContext(Dispatchers.Main) {
                    if (statusCode in 200..299) {
                        callback.onResult(json.decodeFromString(ImageEvaluationResponse.serializer(), responseBody))
                    } else {
                        callback.onError("HTTP $statusCode: $responseBody")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback.onError(e.message ?: "Unknown error")
                }
            }
        }
    }

    /**
     * Creates a new enrollment.
     *
     * @param formData A map of form data for the enrollment request.
     * @param callback Callback to receive the enrollment creation response.
     */
    fun createEnrollment(formData: Map<String, String>, callback: ValidationsCallback<EnrollmentResponse, String>) {
        scope.launch(Dispatchers.IO) {
            try {
                val response: HttpResponse = enrollmentsApi.createEnrollment(formData)
                val statusCode = response.status.value
                val responseBody = response.bodyAsText()
                withContext(Dispatchers.Main) {
                    if (statusCode in 200..299) {
                        callback.onResult(json.decodeFromString(EnrollmentResponse.serializer(), responseBody))
                    } else {
                        callback.onError("HTTP $statusCode: $responseBody")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback.onError(e.message ?: "Unknown error")
                }
            }
        }
    }

    /**
     * Gets enrollment details by ID.
     *
     * @param enrollmentId The ID of the enrollment to retrieve.
     * @param callback Callback to receive the enrollment details response.
     */
    fun getEnrollment(enrollmentId: String, callback: ValidationsCallback<EnrollmentStatusResponse, String>) {
        scope.launch(Dispatchers.IO) {
            try {
                val response: HttpResponse = enrollmentsApi.getEnrollment(enrollmentId)
                val statusCode = response.status.value
                val responseBody = response.bodyAsText()
                withContext(Dispatchers.Main) {
                    if (statusCode in 200..299) {
                        callback.onResult(json.decodeFromString(EnrollmentStatusResponse.serializer(), responseBody))
                    } else {
                        callback.onError("HTTP $statusCode: $responseBody")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback.onError(e.message ?: "Unknown error")
                }
            }
        }
    }

    /**
     * Uploads a reference face image. This is a convenience helper for enrollment verification.
     * 
     * <b>Important:</b> This method assumes that <code>uploadUrl</code> is an <b>existing presigned URL</b>
     * obtained from your backend service. This method does <b>NOT</b> handle presigned URL creation — it only
     * performs the upload. You must generate the presigned URL externally via your backend.
     *
     * @param contentResolver The content resolver to use for reading the file.
     * @param uploadUrl The upload URL obtained from enrollment or validation creation response.
     * @param uri The URI of the reference face file to upload.
     * @param contentType Optional MIME type of the image file (e.g., "image/jpeg", "image/png"). If not provided, it will be determined automatically.
     * @param callback Callback to receive the upload response.
     */
    fun uploadReferenceFace(contentResolver: ContentResolver, uploadUrl: String, uri: Uri, contentType: String? = null, callback: ValidationsCallback<FileUploadResponse, String>) {
        scope.launch(Dispatchers.IO) {
            try {
                // openInputStream can return null, for example for an unresolvable URI. use closes
                // the stream even if reading fails.
                val fileBytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalArgumentException("Unable to open URI: $uri")
                // A content URI gives no size up front, so the limit is enforced only after the
                // whole stream has been read into memory.
                if (fileBytes.size > MAX_FILE_SIZE_BYTES) {
                    throw IllegalArgumentException("File exceeds maximum size of $MAX_FILE_SIZE_BYTES bytes")
                }
                
                // Retry failed uploads with exponential backoff
                var attempt = 0
                var response: HttpResponse? = null
                while (response == null) {
                    try {
                        // The content type is chosen in this order: the explicit argument, then
                        // the resolver's type for the URI, then "image/jpeg" when both are null.
                        response = validationsApi.uploadFile(
                            uploadUrl,
                            fileBytes,
                            contentType ?: contentResolver.getType(uri) ?: "image/jpeg"
                        )
                    } catch (e: Exception) {
                        if (attempt >= UPLOAD_MAX_RETRIES) throw e
                        delay(min(UPLOAD_BASE_DELAY_MS * (1L shl attempt), UPLOAD_MAX_DELAY_MS))
                        attempt++
                    }
                }
                val statusCode = response!!.status.value
                val responseBody = response.bodyAsText()
                withContext(Dispatchers.Main) {
                    if (statusCode in 200..299) {
                        callback.onResult(FileUploadResponse(statusCode, responseBody))
                    } else {
                        callback.onError("Upload failed with HTTP $statusCode: $responseBody")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback.onError(e.message ?: "File upload failed")
                }
            }
        }
    }

    /**
     * Closes the HTTP client and releases resources.
     * Should be called when the instance is no longer needed.
     */
    fun close() {
        // This closes the CydenoValidations instance passed to the constructor, which affects
        // every other holder of that same instance.
        cydenoValidations.close()
    }
}
