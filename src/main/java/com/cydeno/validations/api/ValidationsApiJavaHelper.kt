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
import com.cydeno.validations.platform.createPlatformFileHandle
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
    internal val validationsApi: ValidationsApi
    internal val enrollmentsApi: EnrollmentsApi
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
        internal const val MAX_FILE_SIZE_BYTES = 157286400
        private const val DEFAULT_TIMEOUT_SECONDS = 300L
        private const val DEFAULT_MAX_CONSECUTIVE_ERRORS = 3
        private const val INITIAL_BACKOFF_DELAY_MS = 1000L
        private const val MAX_BACKOFF_DELAY_MS = 30000L
        private const val BACKOFF_MULTIPLIER = 2.0
        internal const val UPLOAD_BASE_DELAY_MS = 1000L
        internal const val UPLOAD_MAX_DELAY_MS = 4000L

        /**
         * ignoreUnknownKeys lets responses carry fields the models lack without failing decoding.
         * isLenient also accepts non-strict JSON such as unquoted strings.
         */
        internal val json = Json {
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
                    CreateValidationResponseHandler(statusCode, responseBody, callback).handle()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    CreateValidationErrorHandler(callback, e).handle()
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
                    GetValidationResponseHandler(statusCode, responseBody, callback).handle()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    reportGetValidationError(callback, e)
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
     *                 onSuccess is called when validation_status != "pending".
     *                 onFailure is called on a 4xx, or with the last status after max consecutive
     *                 errors that threw nothing; onError on timeout or after max consecutive errors
     *                 with an exception.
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
                        reportPollingTimeout(callback)
                    }
                    return@launch
                }
                
                // Check max consecutive errors
                if (consecutiveErrors >= DEFAULT_MAX_CONSECUTIVE_ERRORS) {
                    // This check runs after the backoff, so the error that reaches the limit is
                    // reported only after one more delay and before any further request.
                    withContext(Dispatchers.Main) {
                        // lastException is null when the latest round was a 2xx, which clears it.
                        // In that case onFailure gets the last HTTP status and body.
                        reportPollingFailure(callback, lastException, lastStatusCode, lastResponseBody)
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
                            reportPollingStatusFailure(callback, statusCode, responseBody)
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
                            consecutiveErrors = 0
                            
                            // Check validation status
                            val status = validation.validation_status.lowercase(Locale.ROOT)
                            // Locale.ROOT keeps the comparison independent of the device locale,
                            // and "PENDING" in any case still means pending.
                            if (status != "pending") {
                                // Validation is complete
                                withContext(Dispatchers.Main) {
                                    reportPollingSuccess(callback, validation)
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
            uploadFileWithRetries(file, uploadUrl, contentType, callback)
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
                    EvaluateImageResponseHandler(statusCode, responseBody, callback).handle()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    EvaluateImageErrorHandler(callback, e).handle()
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
                    CreateEnrollmentResponseHandler(statusCode, responseBody, callback).handle()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    CreateEnrollmentErrorHandler(callback, e).handle()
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
                    GetEnrollmentResponseHandler(statusCode, responseBody, callback).handle()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    GetEnrollmentErrorHandler(callback, e).handle()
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
            uploadReferenceFace(contentResolver, uri, uploadUrl, contentType, callback)
        }
    }

    /**
     * Status and body are read before switching to Main, so only the callbacks run on the main thread,
     * never the network read.
     */
    private suspend fun uploadReferenceFace(
        contentResolver: ContentResolver, 
        uri: Uri, 
        uploadUrl: String, 
        contentType: String?, 
        callback: ValidationsCallback<FileUploadResponse, String>
    ) {
        try {
            val fileHandle = createPlatformFileHandle(contentResolver, uri, null)
            val response = enrollmentsApi.uploadReferenceFace(uploadUrl, fileHandle, contentType)
            val statusCode = response.status.value
            val responseBody = response.bodyAsText()
            withContext(Dispatchers.Main) {
                handleUploadReferenceFaceResponse(statusCode, responseBody, callback)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                uploadReferenceFaceFailure(callback, e)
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
