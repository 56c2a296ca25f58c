package com.cydeno.validations.platform

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.head
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.util.Locale

/**
 * Android file handle that uses [ContentResolver] to access file data.
 *
 * Supports both content URIs and file URIs, extracting file metadata and reading
 * file data using the appropriate [ContentResolver] methods.
 *
 * This implementation supports local files (content:// URIs) and remote files (http:// or https:// URIs).
 */
class PlatformFileHandle(
    private val contentResolver: ContentResolver,
    private val uri: Uri,
    private val httpClient: HttpClient?,
) {
    /**
     * Gets the file name from the URI.
     *
     * For local URIs, queries the ContentResolver to get the DISPLAY_NAME column,
     * falling back to the last path segment.
     * For http:// or https:// URIs, extracts the file name from the path.
     *
     * Lazily computed on first access.
     */
    val fileName: String? by lazy {
        if (isRemoteUrl()) {
            // For remote URLs, extract filename from the URL path
            uri.lastPathSegment ?: "image.jpg"
        } else {
            // For local URIs, query ContentResolver
            contentResolver.query(
                uri,
                arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                // An empty cursor or a provider without the display-name column gives null, which
                // then falls back to the last path segment.
                if (nameIndex >= 0 && cursor.moveToFirst()) {
                    cursor.getString(nameIndex)
                } else {
                    // This null, like a null cursor, is replaced by uri.lastPathSegment below.
                    null
                }
            } ?: uri.lastPathSegment
        }
    }

    /**
     * Gets the file content type from the URI.
     *
     * Uses [ContentResolver.getType] to get the MIME type, which is then converted
     * to a Ktor [ContentType].
     *
     * For http:// or https:// URIs, attempts to determine the content type from file extension.
     *
     * Lazily computed on first access.
     */
    val contentType: ContentType? by lazy {
        // Remote types come only from the URL extension, with no request made, and unknown
        // extensions default to JPEG.
        if (isRemoteUrl()) {
            // For remote URLs, try to determine from file extension
            val path = uri.path ?: ""
            // A path without a dot gives "", which falls through to JPEG; for example
            // "/img/photo.PNG" gives "png" and so PNG.
            val extension = path.substringAfterLast('.', "").lowercase()
            when (extension) {
                "jpg", "jpeg" -> ContentType.Image.JPEG
                "png" -> ContentType.Image.PNG
                "gif" -> ContentType.Image.GIF
                "webp" -> ContentType.parse("image/webp")
                else -> ContentType.Image.JPEG // Default to JPEG
            }
        } else {
            // For local URIs, use ContentResolver
            contentResolver.getType(uri)?.let { mimeType ->
                ContentType.parse(mimeType)
            } ?: ContentType.Image.JPEG
        }
    }

    /**
     * Gets the file size from the URI.
     *
     * For local URIs, queries the ContentResolver to get the SIZE column.
     * For http:// or https:// URIs, makes a HEAD request and reads the Content-Length header.
     *
     * This operation is performed on the IO dispatcher.
     *
     * @return The file size in bytes, or null if the size cannot be determined
     */
    suspend fun getSize(): Long? =
        withContext(Dispatchers.IO) {
            // The scheme is lowercased before comparing, so "HTTPS" counts as remote; every other
            // scheme is read through the ContentResolver.
            if (isRemoteUrl()) {
                // For remote URLs, make a HEAD request to get Content-Length
                val client = httpClient ?: createTempHttpClient()
                try {
                    val response = client.head(uri.toString())
                    if (response.status.isSuccess()) {
                        // A missing or non-numeric Content-Length header, such as on a chunked
                        // response, gives null.
                        response.headers[HttpHeaders.ContentLength]?.toLongOrNull()
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    // Any failure of the HEAD request gives null, the same as an unknown size, so
                    // callers never see an exception from this path.
                    null
                } finally {
                    // The client is closed only when it was created here; a client passed to the
                    // constructor belongs to the caller and stays open.
                    if (httpClient == null) {
                        // Close temporary client if we created it
                        client.close()
                    }
                }
            } else {
                // For local URIs, query ContentResolver
                contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.SIZE),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    // An empty cursor or a missing size column gives null, as does a null cursor.
                    if (sizeIndex >= 0 && cursor.moveToFirst()) {
                        cursor.getLong(sizeIndex)
                    } else {
                        null
                    }
                }
            }
        }

    /**
     * Reads all bytes from the URI.
     *
     * Opens an InputStream from the ContentResolver and reads all available bytes.
     * For http:// or https:// URIs, downloads the file using the provided HttpClient.
     * This operation is performed on the IO dispatcher.
     *
     * @return The file data as a ByteArray
     * @throws IllegalStateException if the input stream cannot be opened or download fails
     */
    suspend fun readAllBytes(): ByteArray =
        withContext(Dispatchers.IO) {
            if (isRemoteUrl()) {
                // Download file from URL
                val client = httpClient ?: createTempHttpClient()
                try {
                    val response = client.get(uri.toString())
                    // A non-2xx status throws before the body is read, so an error page is never
                    // returned as file data.
                    if (!response.status.isSuccess()) {
                        throw IllegalStateException(
                            "Failed to download file from $uri: HTTP ${response.status.value} ${response.status.description}",
                        )
                    }
                    // The whole response is held in memory as one array.
                    response.body<ByteArray>()
                } finally {
                    // The client is closed only when it was created here, including when a
                    // non-success status throws; a passed-in client stays open.
                    if (httpClient == null) {
                        // Close temporary client if we created it
                        client.close()
                    }
                }
            } else {
                // Read from local URI
                contentResolver.openInputStream(uri)?.use { inputStream ->
                    inputStream.readBytes()
                } ?: throw IllegalStateException("Unable to open InputStream for URI: $uri")
            }
        }

    /**
     * Checks if the URI is a remote URL (http:// or https://).
     */
    private fun isRemoteUrl(): Boolean = uri.scheme?.lowercase() == "http" || uri.scheme?.lowercase() == "https"

    /**
     * Creates a temporary HttpClient for downloading files.
     *
     * Uses OkHttp engine with ContentNegotiation configured for JSON.
     * Callers close the client after use.
     */
    private fun createTempHttpClient(): HttpClient =
        HttpClient(OkHttp) {
            install(ContentNegotiation) {
                json(
                    Json {
                        ignoreUnknownKeys = true
                        isLenient = true
                    },
                )
            }
        }
}
