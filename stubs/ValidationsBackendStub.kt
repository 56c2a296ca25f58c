/*
 * Stand-in of the validations backend, for tests and the README example only: it is not the real
 * service. It keeps validations, enrollments, uploaded files and SDK logs in memory, listens on
 * 127.0.0.1 and serves the routes the library calls under /v1.
 */
package stubs

import com.cydeno.validations.models.ApiError
import com.cydeno.validations.models.EnrollmentResponse
import com.cydeno.validations.models.EnrollmentStatusResponse
import com.cydeno.validations.models.FailureStatus
import com.cydeno.validations.models.FileUploadResponse
import com.cydeno.validations.models.ImageEvaluationFeedback
import com.cydeno.validations.models.ImageEvaluationRequest
import com.cydeno.validations.models.ImageEvaluationResponse
import com.cydeno.validations.models.SDKLog
import com.cydeno.validations.models.SDKLogResponse
import com.cydeno.validations.models.ValidationCreateResponse
import com.cydeno.validations.models.ValidationDetailResponse
import com.cydeno.validations.models.ValidationInputs
import com.cydeno.validations.models.ValidationInstructions
import com.cydeno.validations.models.ValidationStatus
import com.cydeno.validations.models.ValidationTypes
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class ValidationsBackendStub(port: Int = 0) : AutoCloseable {
    /** A validation or an enrollment, with the upload links it takes (slot name to link). */
    class Record(val id: String, val type: String, val accountId: String, val form: Map<String, List<String>>) {
        val creationDate: String = Instant.now().toString()
        val links = LinkedHashMap<String, String>()
        @Volatile var status: String = ValidationStatus.PENDING
        @Volatile var processingStart: String? = null
        @Volatile var processingFinish: String? = null
        @Volatile var reason: String? = null
    }

    class Upload(val owner: Record) {
        @Volatile var bytes: ByteArray? = null
        @Volatile var contentType: String? = null
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val executor = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val validations = ConcurrentHashMap<String, Record>()
    val enrollments = ConcurrentHashMap<String, Record>()
    val uploads = ConcurrentHashMap<String, Upload>()
    /** How many requests arrived, on any route. */
    val requestCount = AtomicInteger()
    /** Every SDK log that was accepted, in arrival order. */
    val receivedLogs = CopyOnWriteArrayList<SDKLog>()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/v1"

    init {
        server.createContext("/v1/") { exchange ->
            try {
                exchange.use { route(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        server.executor = executor
        server.start()
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun route(ex: HttpExchange) {
        requestCount.incrementAndGet()
        val parts = ex.requestURI.path.removePrefix("/v1/").trimEnd('/').split("/")
        val method = ex.requestMethod
        if (parts[0] == "uploads" && parts.size == 2) return upload(ex, parts[1])
        if (ex.requestHeaders.getFirst("Cydeno-API-Key").isNullOrBlank()) {
            return error(ex, 401, "unauthorized", "Missing API key")
        }
        when {
            parts == listOf("validations") && method == "POST" -> createValidation(ex)
            parts[0] == "validations" && parts.size == 2 && method == "GET" ->
                validations[parts[1]]?.let { send(ex, 200, ValidationDetailResponse.serializer(), detail(it)) }
                    ?: error(ex, 404, "not_found", "Validation not found")
            parts == listOf("enrollments") && method == "POST" -> createEnrollment(ex)
            parts[0] == "enrollments" && parts.size == 2 && method == "GET" ->
                enrollments[parts[1]]?.let { send(ex, 200, EnrollmentStatusResponse.serializer(), enrollmentStatus(it)) }
                    ?: error(ex, 404, "not_found", "Enrollment not found")
            parts == listOf("evaluate-image") && method == "POST" -> evaluateImage(ex)
            parts == listOf("sdk", "log") && method == "POST" -> sdkLog(ex)
            else -> error(ex, 404, "not_found", "No route for $method ${ex.requestURI.path}")
        }
    }

    private fun createValidation(ex: HttpExchange) {
        val form = readForm(ex)
        val type = form["type"]?.firstOrNull()
        val slots = when (type) {
            ValidationTypes.FACE_RECOGNITION -> listOf("file_upload_link")
            ValidationTypes.DOCUMENT_VALIDATION -> listOf("front_url", "reverse_url")
            else -> return error(ex, 400, "invalid_type", "Unknown validation type: $type")
        }
        val threshold = form["threshold"]?.firstOrNull()?.let {
            it.toDoubleOrNull() ?: return error(ex, 400, "invalid_threshold", "Threshold is not a number")
        }
        val record = newRecord(type, form, slots)
        validations[record.id] = record
        val response = ValidationCreateResponse(
            type = type,
            account_id = record.accountId,
            validation_id = record.id,
            validation_status = record.status,
            creation_date = record.creationDate,
            threshold = threshold,
            instructions = ValidationInstructions(
                file_upload_link = record.links["file_upload_link"],
                front_url = record.links["front_url"],
                reverse_url = record.links["reverse_url"],
            ),
        )
        send(ex, 201, ValidationCreateResponse.serializer(), response)
    }

    private fun detail(record: Record) = ValidationDetailResponse(
        type = record.type,
        account_id = record.accountId,
        validation_id = record.id,
        validation_status = record.status,
        creation_date = record.creationDate,
        processing_start_date = record.processingStart,
        processing_finish_date = record.processingFinish,
        failure_status = if (record.status == ValidationStatus.FAILURE) FailureStatus.declined else null,
        validation_inputs = ValidationInputs(record.links.values.filter { uploads[token(it)]?.bytes != null }),
        threshold = record.form["threshold"]?.firstOrNull()?.toDoubleOrNull(),
    )

    private fun createEnrollment(ex: HttpExchange) {
        val form = readForm(ex)
        val type = form["type"]?.firstOrNull() ?: return error(ex, 400, "missing_type", "type is required")
        val record = newRecord(type, form, listOf("file_upload_link"))
        enrollments[record.id] = record
        val response = EnrollmentResponse(
            enrollment_id = record.id,
            account_id = record.accountId,
            file_upload_link = record.links["file_upload_link"],
            status = record.status,
            reason = null,
            creation_date = record.creationDate,
            user_authorized = form["user_authorized"]?.firstOrNull() != "false",
        )
        send(ex, 201, EnrollmentResponse.serializer(), response)
    }

    private fun enrollmentStatus(record: Record) = EnrollmentStatusResponse(
        enrollment_id = record.id,
        account_id = record.accountId,
        status = record.status,
        reason = record.reason,
        creation_date = record.creationDate,
        file_upload_link = record.links["file_upload_link"],
    )

    private fun newRecord(type: String, form: Map<String, List<String>>, slots: List<String>): Record {
        val accountId = form["account_id"]?.firstOrNull() ?: UUID.randomUUID().toString()
        val record = Record(UUID.randomUUID().toString(), type, accountId, form)
        for (slot in slots) {
            val token = UUID.randomUUID().toString()
            record.links[slot] = "$baseUrl/uploads/$token"
            uploads[token] = Upload(record)
        }
        return record
    }

    private fun token(link: String) = link.substringAfterLast('/')

    private fun upload(ex: HttpExchange, token: String) {
        val upload = uploads[token] ?: return error(ex, 404, "not_found", "Unknown upload link")
        when (ex.requestMethod) {
            "PUT" -> {
                val bytes = ex.requestBody.readBytes()
                if (bytes.isEmpty()) return error(ex, 400, "empty_file", "The uploaded file is empty")
                upload.contentType = ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
                upload.bytes = bytes
                process(upload.owner)
                send(ex, 200, FileUploadResponse.serializer(), FileUploadResponse(200, 200, "File uploaded"))
            }
            "GET", "HEAD" -> {
                val bytes = upload.bytes ?: return error(ex, 404, "not_found", "No file uploaded yet")
                ex.responseHeaders.set("Content-Type", upload.contentType)
                if (ex.requestMethod == "HEAD") {
                    ex.responseHeaders.set("Content-Length", bytes.size.toString())
                    ex.sendResponseHeaders(200, -1)
                } else {
                    ex.sendResponseHeaders(200, bytes.size.toLong())
                    ex.responseBody.write(bytes)
                }
            }
            else -> error(ex, 405, "method_not_allowed", "Use PUT, GET or HEAD")
        }
    }

    /** Once every link of the record holds a file, it is judged: all images succeed. */
    private fun process(record: Record) {
        val files = record.links.values.map { uploads.getValue(token(it)).bytes }
        if (files.any { it == null } || record.status != ValidationStatus.PENDING) return
        record.processingStart = Instant.now().toString()
        val rejected = files.firstNotNullOfOrNull { judgeImage(it!!) }
        record.reason = rejected?.message
        record.status = if (rejected == null) ValidationStatus.SUCCESS else ValidationStatus.FAILURE
        record.processingFinish = Instant.now().toString()
    }

    private fun evaluateImage(ex: HttpExchange) {
        val request = decode(ex, ImageEvaluationRequest.serializer()) ?: return
        val bytes = try {
            Base64.getDecoder().decode(request.image.substringAfter("base64,"))
        } catch (e: IllegalArgumentException) {
            null
        }
        val feedback = if (bytes == null || bytes.isEmpty()) {
            ImageEvaluationFeedback("invalid_image", "The image is empty or not base64")
        } else {
            judgeImage(bytes)
        }
        val status = if (feedback == null) "accepted" else "rejected"
        send(ex, 200, ImageEvaluationResponse.serializer(), ImageEvaluationResponse(status, feedback))
    }

    /** Null when the bytes start as a JPEG or PNG does, else the reason for rejecting them. */
    private fun judgeImage(bytes: ByteArray): ImageEvaluationFeedback? {
        val head = bytes.take(8).map { it.toInt() and 0xFF }
        val jpeg = head.size >= 3 && head.subList(0, 3) == listOf(0xFF, 0xD8, 0xFF)
        val png = head == listOf(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        return if (jpeg || png) null else ImageEvaluationFeedback("unsupported_format", "The image is neither JPEG nor PNG")
    }

    private fun sdkLog(ex: HttpExchange) {
        val log = decode(ex, SDKLog.serializer()) ?: return
        try {
            log.validate()
        } catch (e: Exception) {
            return error(ex, 400, "invalid_log", e.message ?: "Invalid log")
        }
        receivedLogs.add(log)
        send(ex, 200, SDKLogResponse.serializer(), SDKLogResponse("Events logged", log.events.size, log.sdk_version, log.platform))
    }

    private fun readForm(ex: HttpExchange): Map<String, List<String>> =
        ex.requestBody.readBytes().decodeToString().split("&").filter { it.isNotEmpty() }
            .map { it.split("=", limit = 2) }
            .groupBy({ URLDecoder.decode(it[0], Charsets.UTF_8) }, { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) })

    private fun <T> decode(ex: HttpExchange, serializer: KSerializer<T>): T? =
        try {
            json.decodeFromString(serializer, ex.requestBody.readBytes().decodeToString())
        } catch (e: Exception) {
            error(ex, 400, "invalid_body", "The body is not a valid ${serializer.descriptor.serialName.substringAfterLast('.')}")
            null
        }

    private fun error(ex: HttpExchange, status: Int, code: String, message: String) =
        send(ex, status, ApiError.serializer(), ApiError(code, status, message))

    private fun <T> send(ex: HttpExchange, status: Int, serializer: KSerializer<T>, body: T) {
        val bytes = json.encodeToString(serializer, body).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

/** Starts the stand-in on the port given as the first argument (0 for a free one). */
fun main(args: Array<String>) {
    val stub = ValidationsBackendStub(args.firstOrNull()?.toInt() ?: 0)
    println("Validations backend stand-in at ${stub.baseUrl}")
}
