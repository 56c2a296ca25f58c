/*
 * Test helpers for Robolectric code whose callbacks are posted to the main looper. awaitMain
 * repeatedly drains that looper and checks a condition, and Recorder.await uses it to block until
 * a ValidationsCallback has fired. Recorder keeps the last value of each kind plus every call in
 * order. TestFileProvider answers content URIs from a companion map that tests fill before
 * resolving, so entries stay in the map across tests unless removed.
 */
package com.cydeno

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.cydeno.validations.api.ValidationsCallback
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** Waits until [done] holds, running what was posted to the main looper meanwhile. */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    waitUntil(timeoutMs) {
        // Running the queued main-looper tasks before each check lets callbacks posted there fire
        // while the test thread waits.
        looper.idle()
        done()
    }
}

/** Records each callback, and whether it ran on the main thread. */
class Recorder<T> : ValidationsCallback<T, String> {
    /**
     * A copy-on-write list, so callbacks added from other threads don't clash with the test
     * iterating it.
     */
    val calls = CopyOnWriteArrayList<Any?>()
    var success: T? = null
    var failure: Pair<Int, String?>? = null
    var error: Throwable? = null
    var onMain = true

    private fun record(call: Any?) {
        // Once a call arrives off the main looper, onMain stays false for good.
        onMain = onMain && Looper.myLooper() == Looper.getMainLooper()
        calls.add(call)
    }

    override fun onSuccess(response: T) {
        success = response
        record(response)
    }

    override fun onFailure(statusCode: Int, response: String?) {
        failure = statusCode to response
        record(failure)
    }

    override fun onError(error: Throwable) {
        this.error = error
        record(error)
    }

    /**
     * Returns once any callback has arrived, whatever its kind; apply hands back this recorder for
     * chaining.
     */
    fun await(timeoutMs: Long = 10_000): Recorder<T> = apply { awaitMain(timeoutMs) { calls.isNotEmpty() } }
}

/** A content provider over the entries a test puts in: name, type, size and bytes, each optional but the bytes. */
class TestFileProvider : ContentProvider() {
    class Entry(val name: String?, val type: String?, val size: Long?, val bytes: ByteArray)

    companion object {
        const val AUTHORITY = "com.cydeno.test.files"
        /**
         * Keyed by the URI's last path segment, so uri("a/b") looks up "b".
         */
        val entries = HashMap<String, Entry>()

        fun uri(path: String): Uri = Uri.parse("content://$AUTHORITY/$path")
    }

    override fun onCreate() = true

    override fun getType(uri: Uri) = entries[uri.lastPathSegment]?.type

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val entry = entries[uri.lastPathSegment]
        val values = mapOf(OpenableColumns.DISPLAY_NAME to entry?.name, OpenableColumns.SIZE to entry?.size)
        // Columns whose value is null are dropped, so an entry without a name or size yields a
        // cursor lacking that column, and an unknown entry yields zero columns and no rows.
        val columns = (projection ?: values.keys.toTypedArray()).filter { values[it] != null }
        return MatrixCursor(columns.toTypedArray()).apply { if (entry != null) addRow(columns.map { values[it] }) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val entry = entries[uri.lastPathSegment] ?: throw FileNotFoundException(uri.toString())
        // The bytes go to a temp file because ParcelFileDescriptor.open needs a real file.
        val file = File.createTempFile("provider", null).apply {
            writeBytes(entry.bytes)
            deleteOnExit()
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
}
