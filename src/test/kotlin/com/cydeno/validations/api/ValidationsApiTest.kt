/*
 * Exercises the suspending validations calls of a factory-made client against
 * ValidationsBackendStub. It covers the create, upload and fetch flow, the argument checks that
 * throw ValidationsException before any request, a 404 read as an ApiError body, and cancellation
 * during a request. Each test has its own stub and client.
 */
package com.cydeno.validations.api

import com.cydeno.pngBytes
import com.cydeno.thrownWhenCancelled
import com.cydeno.validations.CydenoValidationsFactory
import com.cydeno.validations.models.ApiError
import com.cydeno.validations.models.FileUploadResponse
import com.cydeno.validations.models.SubValidationTypes
import com.cydeno.validations.models.ValidationCreateResponse
import com.cydeno.validations.models.ValidationDetailResponse
import com.cydeno.validations.models.ValidationRequest
import com.cydeno.validations.models.ValidationTypes
import io.ktor.client.call.body
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import stubs.ValidationsBackendStub

class ValidationsApiTest {
    private val stub = ValidationsBackendStub()
    private val client = CydenoValidationsFactory.create("test-key", stub.baseUrl)

    @AfterTest
    fun tearDown() {
        client.close()
        stub.close()
    }

    @Test
    fun createUploadAndFetchAValidation() = runBlocking {
        val request = ValidationRequest(
            type = ValidationTypes.FACE_RECOGNITION,
            account_id = "acc-1",
            threshold = 0.9,
            subvalidations = listOf(SubValidationTypes.PASSIVE_LIVENESS, SubValidationTypes.SIMILARITY),
        )
        val created = client.validations.createValidation(request.toFormData()).body<ValidationCreateResponse>()
        assertEquals("pending", created.validation_status)
        assertEquals("acc-1", created.account_id)
        // The stub's record of the created validation holds both subvalidations as a list under
        // one form key.
        assertEquals(listOf("passive_liveness", "similarity"), stub.validations.getValue(created.validation_id).form["subvalidations"])

        val link = created.instructions!!.file_upload_link!!
        val upload = client.validations.uploadFile(link, pngBytes(), "image/png")
        assertEquals(200, upload.body<FileUploadResponse>().http_code)

        val fetched = client.validations.getValidation(created.validation_id).body<ValidationDetailResponse>()
        assertEquals("success", fetched.validation_status)
        // The fetched validation lists the upload link as its only input file.
        assertEquals(listOf(link), fetched.validation_inputs?.validation_input_files)
    }

    @Test
    fun emptyArgumentsFailBeforeAnyRequest() = runBlocking {
        val api = client.validations
        // Each empty argument has its own error type. The URL is checked before the data: an empty
        // URL with empty bytes gives EMPTY_UPLOAD_URL, while a real URL with empty bytes gives
        // EMPTY_FILE_DATA.
        assertEquals(ValidationsErrorType.FORM_DATA_EMPTY, assertFailsWith<ValidationsException> { api.createValidation(emptyMap()) }.errorType)
        assertEquals(ValidationsErrorType.EMPTY_VALIDATION_ID, assertFailsWith<ValidationsException> { api.getValidation("") }.errorType)
        assertEquals(ValidationsErrorType.EMPTY_UPLOAD_URL, assertFailsWith<ValidationsException> { api.uploadFile("", ByteArray(0)) }.errorType)
        assertEquals(ValidationsErrorType.EMPTY_FILE_DATA, assertFailsWith<ValidationsException> { api.uploadFile("${stub.baseUrl}/uploads/x", ByteArray(0)) }.errorType)
    }

    @Test
    fun unknownIdComesBackAsA404() = runBlocking {
        // A 404 comes back as a response to inspect, not as an exception, and its body decodes as
        // ApiError.
        val response = client.validations.getValidation("missing")
        assertEquals(404, response.status.value)
        assertEquals(404, response.body<ApiError>().http_code)
    }

    @Test
    fun cancellingTheCallerIsNotReportedAsAFailedRequest() {
        // thrownWhenCancelled points the call at a socket that accepts but never answers, then
        // cancels it while it waits; the call must end in CancellationException rather than a
        // wrapped request failure.
        val thrown = thrownWhenCancelled { url ->
            val waiting = CydenoValidationsFactory.create("test-key", url)
            try {
                waiting.validations.createValidation(mapOf("type" to ValidationTypes.FACE_RECOGNITION))
            } finally {
                // finally closes this extra client even though the call ends by cancellation.
                waiting.close()
            }
        }
        assertIs<CancellationException>(thrown)
    }
}
