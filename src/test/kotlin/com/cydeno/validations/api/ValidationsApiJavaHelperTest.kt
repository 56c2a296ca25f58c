/*
 * Drives the callback helper returned by javaHelper(scope) under Robolectric. Each call is handed
 * a Recorder, and await() drains the main looper until a callback arrives. Requests reach
 * ValidationsBackendStub, whose uploads map and requestCount show what was actually sent; one test
 * instead scripts replies with its own HttpServer. Successful calls land in onSuccess, HTTP error
 * statuses in onFailure with the status and body, and local problems in onError. tearDown cancels
 * the scope before closing the helper and the stub.
 */
package com.cydeno.validations.api

import android.net.Uri
import com.cydeno.Recorder
import com.cydeno.TestFileProvider
import com.cydeno.awaitMain
import com.cydeno.pngBytes
import com.cydeno.validations.CydenoValidationsFactory
import com.cydeno.validations.javaHelper
import com.cydeno.validations.models.DocumentTypes
import com.cydeno.validations.models.EnrollmentRequest
import com.cydeno.validations.models.EnrollmentResponse
import com.cydeno.validations.models.EnrollmentStatusResponse
import com.cydeno.validations.models.FileUploadResponse
import com.cydeno.validations.models.ImageEvaluationRequest
import com.cydeno.validations.models.ImageEvaluationResponse
import com.cydeno.validations.models.ValidationCreateResponse
import com.cydeno.validations.models.ValidationDetailResponse
import com.cydeno.validations.models.ValidationRequest
import com.cydeno.validations.models.ValidationTypes
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileNotFoundException
import java.net.InetSocketAddress
import java.util.Base64
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ValidationsBackendStub

@RunWith(RobolectricTestRunner::class)
class ValidationsApiJavaHelperTest {
    private val stub = ValidationsBackendStub()
    /**
     * A SupervisorJob keeps one failed job from cancelling the other work launched in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val helper = CydenoValidationsFactory.create("test-key", stub.baseUrl).javaHelper(scope)
    private val png = pngBytes()
    /**
     * A temp file because uploadFile takes a File rather than bytes; deleteOnExit removes it when
     * the JVM exits.
     */
    private val pngFile = File.createTempFile("face", ".png").apply {
        writeBytes(png)
        deleteOnExit()
    }

    @After
    fun tearDown() {
        scope.cancel()
        helper.close()
        stub.close()
    }

    private fun createValidation(): Recorder<ValidationCreateResponse> =
        Recorder<ValidationCreateResponse>().also {
            helper.createValidation(ValidationRequest(type = ValidationTypes.FACE_RECOGNITION).toFormData(), it)
        }.await()

    /**
     * success!! throws NullPointerException when creation ended in onFailure or onError.
     */
    private fun createEnrollment(): EnrollmentResponse =
        Recorder<EnrollmentResponse>().also { helper.createEnrollment(EnrollmentRequest(account_id = "acc").toFormData(), it) }.await().success!!

    /**
     * The stub files uploads under the link's last path segment; getValue throws if nothing was
     * stored there.
     */
    private fun storedBytes(link: String) = stub.uploads.getValue(link.substringAfterLast('/')).bytes

    @Test
    fun createAndGetAValidationOnTheMainThread() {
        val created = createValidation()
        assertEquals("pending", created.success?.validation_status)
        // onMain holds only if every callback was delivered on the main looper.
        assertTrue(created.onMain)

        // An unknown id arrives as onFailure with the 404 and the response body, not as onError.
        val missing = Recorder<ValidationDetailResponse>().also { helper.getValidation("missing", it) }.await()
        assertEquals(404, missing.failure?.first)
        assertTrue(missing.failure?.second!!.contains("Validation not found"))
    }

    @Test
    fun pollValidationEndsOnceTheValidationIsNoLongerPending() {
        val created = createValidation().success!!
        val upload = Recorder<FileUploadResponse>().also {
            helper.uploadFile(created.instructions!!.file_upload_link!!, pngFile, "image/png", it)
        }.await()
        assertEquals(200, upload.success?.http_code)

        // Polling returns once the status leaves pending; after the upload the stub reports
        // success.
        val polled = Recorder<ValidationDetailResponse>().also { helper.pollValidation(created.validation_id, it) }.await()
        assertEquals("success", polled.success?.validation_status)

        val unknown = Recorder<ValidationDetailResponse>().also { helper.pollValidation("missing", it) }.await()
        assertEquals(404, unknown.failure?.first)

        // A fresh validation stays pending, so this poll would not end on its own; cancelling the
        // returned job must complete it without any callback.
        val pending = Recorder<ValidationDetailResponse>()
        val job = helper.pollValidation(createValidation().success!!.validation_id, pending)
        job.cancel()
        awaitMain { job.isCompleted }
        assertTrue(pending.calls.isEmpty())
    }

    @Test
    fun pollValidationCountsOnlyConsecutiveErrors() {
        fun detail(status: String) =
            """{"type":"face-recognition","account_id":"a","validation_id":"v","validation_status":"$status","creation_date":"2026-01-01"}"""
        // Five scripted replies, served in order, where the "{}" bodies are treated as errors.
        // That makes three errors in all but never more than two in a row, since the pending reply
        // sits between them, so polling must reach the final success.
        val bodies = ArrayDeque(listOf("{}", detail("pending"), "{}", "{}", detail("success")))
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every request, whatever its path or method, gets the next queued body with status 200.
        server.createContext("/") { ex ->
            val body = bodies.removeFirst().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // A second client pointed at the scripted server, sharing the test's scope.
            val scripted = CydenoValidationsFactory.create("test-key", "http://127.0.0.1:${server.address.port}/v1").javaHelper(scope)
            val polled = Recorder<ValidationDetailResponse>().also { scripted.pollValidation("v", it) }.await(30_000)
            assertEquals("success", polled.success?.validation_status)
            scripted.close()
        } finally {
            // stop in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun uploadFileReportsA4xxOnceAndAnUnreadableFileAsAnError() {
        // requestCount before and after shows how many requests the upload made.
        val before = stub.requestCount.get()
        val rejected = Recorder<FileUploadResponse>().also { helper.uploadFile("${stub.baseUrl}/uploads/unknown", pngFile, "image/png", it) }.await()
        assertEquals(404, rejected.failure?.first)
        assertEquals(before + 1, stub.requestCount.get())
        // One request and one callback: a 404 upload is reported once and not retried.
        assertEquals(1, rejected.calls.size)

        val unreadable = Recorder<FileUploadResponse>().also {
            // A missing local file ends in onError with the FileNotFoundException itself.
            helper.uploadFile("${stub.baseUrl}/uploads/unknown", File("/nonexistent/face.png"), "image/png", it)
        }.await()
        assertIs<FileNotFoundException>(unreadable.error)
    }

    @Test
    fun evaluateImageAndEnrollments() {
        val request = ImageEvaluationRequest(Base64.getEncoder().encodeToString(png), "CO", DocumentTypes.NATIONAL_ID, "front")
        val evaluation = Recorder<ImageEvaluationResponse>().also { helper.evaluateImage(request, it) }.await()
        assertEquals("accepted", evaluation.success?.status)

        val enrollment = createEnrollment()
        val status = Recorder<EnrollmentStatusResponse>().also { helper.getEnrollment(enrollment.enrollment_id, it) }.await()
        assertEquals(enrollment.enrollment_id, status.success?.enrollment_id)
        assertEquals("pending", status.success?.status)
    }

    @Test
    fun uploadReferenceFaceFromContentAndHttpUris() {
        // Registers TestFileProvider under its authority so content URIs resolve through the
        // resolver.
        Robolectric.setupContentProvider(TestFileProvider::class.java, TestFileProvider.AUTHORITY)
        TestFileProvider.entries["face.png"] = TestFileProvider.Entry("face.png", "image/png", png.size.toLong(), png)
        val resolver = RuntimeEnvironment.getApplication().contentResolver

        val first = createEnrollment().file_upload_link!!
        val fromContent = Recorder<FileUploadResponse>().also {
            helper.uploadReferenceFace(resolver, first, TestFileProvider.uri("face.png"), null, it)
        }.await()
        assertEquals(200, fromContent.success?.http_code)
        assertContentEquals(png, storedBytes(first))
        // The type given by the provider entry is the one the stub received with the upload.
        assertEquals("image/png", stub.uploads.getValue(first.substringAfterLast('/')).contentType)

        val second = createEnrollment().file_upload_link!!
        // The source here is the first upload's http link, so the bytes are fetched from the stub
        // and sent again to the second link.
        val fromHttp = Recorder<FileUploadResponse>().also { helper.uploadReferenceFace(resolver, second, Uri.parse(first), null, it) }.await()
        assertEquals(200, fromHttp.success?.http_code)
        assertContentEquals(png, storedBytes(second))
    }

    @Test
    fun referenceFaceOverTheLimitIsNotSent() {
        Robolectric.setupContentProvider(TestFileProvider::class.java, TestFileProvider.AUTHORITY)
        // One byte over MAX_FILE_SIZE_BYTES; the unchanged requestCount afterwards shows the
        // upload was refused before any request.
        val big = ByteArray(EnrollmentsApi.MAX_FILE_SIZE_BYTES.toInt() + 1)
        TestFileProvider.entries["big.jpg"] = TestFileProvider.Entry("big.jpg", "image/jpeg", big.size.toLong(), big)
        val link = createEnrollment().file_upload_link!!
        val before = stub.requestCount.get()

        val result = Recorder<FileUploadResponse>().also {
            helper.uploadReferenceFace(RuntimeEnvironment.getApplication().contentResolver, link, TestFileProvider.uri("big.jpg"), null, it)
        }.await()
        assertEquals(ValidationsErrorType.FILE_TOO_LARGE, (result.error as ValidationsException).errorType)
        assertEquals(before, stub.requestCount.get())
    }

    @Test
    fun closeClosesTheClient() {
        // Calls made after close report onError with REQUEST_FAILED instead of throwing to the
        // caller.
        helper.close()
        val after = Recorder<ValidationCreateResponse>().also {
            helper.createValidation(ValidationRequest(type = ValidationTypes.FACE_RECOGNITION).toFormData(), it)
        }.await()
        assertEquals(ValidationsErrorType.REQUEST_FAILED, (after.error as ValidationsException).errorType)
    }
}
