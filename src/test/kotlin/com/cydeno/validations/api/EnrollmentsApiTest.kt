/*
 * Runs the enrollment and image-evaluation calls of a factory-made client against
 * ValidationsBackendStub, decoding each response with body<T>(). A fresh stub and client are built
 * for each test and closed afterwards.
 */
package com.cydeno.validations.api

import com.cydeno.pngBytes
import com.cydeno.validations.CydenoValidationsFactory
import com.cydeno.validations.models.DocumentTypes
import com.cydeno.validations.models.EnrollmentRequest
import com.cydeno.validations.models.EnrollmentResponse
import com.cydeno.validations.models.EnrollmentStatusResponse
import com.cydeno.validations.models.ImageEvaluationRequest
import com.cydeno.validations.models.ImageEvaluationResponse
import io.ktor.client.call.body
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import stubs.ValidationsBackendStub

class EnrollmentsApiTest {
    private val stub = ValidationsBackendStub()
    /**
     * Declared after stub because it reads stub.baseUrl during construction.
     */
    private val client = CydenoValidationsFactory.create("test-key", stub.baseUrl)

    @AfterTest
    fun tearDown() {
        client.close()
        stub.close()
    }

    @Test
    fun createUploadAndFetchAnEnrollment() = runBlocking {
        val created = client.enrollments.createEnrollment(EnrollmentRequest(account_id = "acc-2").toFormData()).body<EnrollmentResponse>()
        assertEquals("pending", created.status)
        assertEquals("acc-2", created.account_id)

        // The upload is what moves the enrollment from pending to success in the fetch below.
        val upload = client.enrollments.uploadFile(created.file_upload_link!!, pngBytes(), "image/png")
        assertEquals(200, upload.status.value)

        val fetched = client.enrollments.getEnrollment(created.enrollment_id).body<EnrollmentStatusResponse>()
        assertEquals("success", fetched.status)
    }

    @Test
    fun imageEvaluationAcceptsAnImageAndRejectsOtherBytes() = runBlocking {
        // Only the encoded bytes differ between the two requests, so the outcome depends on the
        // image content alone.
        fun request(bytes: ByteArray) =
            ImageEvaluationRequest(Base64.getEncoder().encodeToString(bytes), "CO", DocumentTypes.NATIONAL_ID, "front")

        val accepted = client.imageEvaluation.evaluateImage(request(pngBytes())).body<ImageEvaluationResponse>()
        assertEquals("accepted", accepted.status)

        // Non-image bytes still decode as an ImageEvaluationResponse, carrying a rejected status
        // and a feedback reason.
        val rejected = client.imageEvaluation.evaluateImage(request("plain text".toByteArray())).body<ImageEvaluationResponse>()
        assertEquals("rejected", rejected.status)
        assertEquals("unsupported_format", rejected.feedback?.reason)
    }
}
