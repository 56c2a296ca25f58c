/*
 * Example: uses the library as an app does, against a validations backend (the stand-in in
 * stubs/ will do). Arguments: base URL, API key string, image file.
 */
package example

import com.cydeno.validations.CydenoValidationsFactory
import com.cydeno.validations.models.ValidationCreateResponse
import com.cydeno.validations.models.ValidationDetailResponse
import com.cydeno.validations.models.ValidationRequest
import com.cydeno.validations.models.ValidationTypes
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import java.io.File
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    // Destructuring takes the first three arguments; with fewer, component access throws before
    // any client exists, and extra arguments are ignored.
    val (baseUrl, apiKey, imagePath) = args
    val client = CydenoValidationsFactory.create(apiKey, baseUrl)
    try {
        val request = ValidationRequest(type = ValidationTypes.FACE_RECOGNITION, threshold = 0.8)
        val created = client.validations.createValidation(request.toFormData()).body<ValidationCreateResponse>()
        println("Created: $created")

        // Without instructions or an upload link, error() throws IllegalStateException, so the
        // upload and fetch are skipped and only the finally block runs.
        val link = created.instructions?.file_upload_link ?: error("No upload link in $created")
        // The whole file is read into memory and sent as image/jpeg, whatever its real format.
        val upload = client.validations.uploadFile(link, File(imagePath).readBytes(), "image/jpeg")
        println("Uploaded (${upload.status.value}): ${upload.bodyAsText()}")

        val fetched = client.validations.getValidation(created.validation_id).body<ValidationDetailResponse>()
        println("Fetched: $fetched")
    } finally {
        // Closing in finally releases the client even when a step throws.
        client.close()
    }
}
