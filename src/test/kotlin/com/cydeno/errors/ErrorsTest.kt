/*
 * Checks how ErrorMapper turns an HTTP status and body into a ValidationApiError, and the code and
 * message each exception wrapper derives from its error.
 */
package com.cydeno.errors

import com.cydeno.validations.api.ValidationsErrorType
import com.cydeno.validations.api.ValidationsException
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class ErrorsTest {
    @Test
    fun apiErrorsCarryCodeStatusAndMessage() {
        // A 403 with this message maps to ExpiredApiKey; the next case shows that the same status
        // and code with another message stays Unknown.
        val expired = ErrorMapper.fromHttpResponse(403, """{"code":"forbidden","http_code":403,"message":"API key has expired"}""")
        assertIs<ValidationApiError.ExpiredApiKey>(expired)
        assertEquals(30003, CydenoException.ValidationApi(expired).code)
        assertEquals("The temporary api key has expired. Please try again\nhttp code: 403", CydenoException.ValidationApi(expired).message)

        val forbidden = ErrorMapper.fromHttpResponse(403, """{"code":"forbidden","http_code":403,"message":"token expired"}""")
        assertEquals(ValidationApiError.Unknown(403, "token expired", forbidden.apiErrorResponse), forbidden)

        // A body that isn't JSON gives Unknown with the generic message and no parsed response.
        val down = ErrorMapper.fromHttpResponse(500, "<html>")
        assertEquals(ValidationApiError.Unknown(500, "Unknown error"), down)
        assertEquals(30000, CydenoException.ValidationApi(down).code)
        // For Unknown the message is the text alone, without the http code line added for
        // ExpiredApiKey.
        assertEquals("Server down", CydenoException.ValidationApi(ValidationApiError.Unknown(0, "Server down")).message)
    }

    @Test
    fun sdkAndLibraryErrorsCarryTheirTypesMessage() {
        val error = SDKError(SDKErrorType.INVALID_CONFIGURATION, "missing flow")
        val sdk = CydenoException.SDK(error)
        assertEquals(20024, sdk.code)
        // The message is the type's text, a newline, then the detail passed in.
        assertEquals("Invalid configuration\nmissing flow", sdk.message)
        assertEquals("API Key is missing", SDKError(SDKErrorType.API_KEY_MISSING).message)
        assertEquals(0, CydenoException.Network("offline", null).code)

        val upload = ValidationsException(ValidationsErrorType.UPLOAD_FAILED, IOException("reset"))
        assertEquals("File upload failed", upload.message)
    }
}
