/*
 * Checks what createPlatformFileHandle reports for content URIs served by TestFileProvider and for
 * http links to stub uploads: file name, content type, size and bytes. It also checks the
 * fallbacks used when the source knows none of these. The provider is registered before each test
 * and reads the shared entries map.
 */
package com.cydeno.validations.platform

import android.net.Uri
import com.cydeno.TestFileProvider
import com.cydeno.pngBytes
import com.cydeno.validations.CydenoValidationsFactory
import com.cydeno.validations.models.EnrollmentRequest
import com.cydeno.validations.models.EnrollmentResponse
import io.ktor.client.call.body
import io.ktor.http.ContentType
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ValidationsBackendStub

@RunWith(RobolectricTestRunner::class)
class PlatformFileHandleTest {
    private val stub = ValidationsBackendStub()
    /**
     * A getter, so the resolver is looked up from the current application on each use.
     */
    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(TestFileProvider::class.java, TestFileProvider.AUTHORITY)
    }

    @After
    fun tearDown() {
        stub.close()
    }

    @Test
    fun contentUriGivesTheProvidersNameTypeSizeAndBytes() = runBlocking {
        val bytes = byteArrayOf(1, 2, 3)
        // The URI's segment is doc-1, so the face.png name can only come from the provider's
        // display name.
        TestFileProvider.entries["doc-1"] = TestFileProvider.Entry("face.png", "image/png", 3, bytes)
        val handle = createPlatformFileHandle(resolver, TestFileProvider.uri("doc-1"), null)
        assertEquals("face.png", handle.fileName)
        assertEquals(ContentType.Image.PNG, handle.contentType)
        assertEquals(3L, handle.getSize())
        assertContentEquals(bytes, handle.readAllBytes())
    }

    @Test
    fun contentUriFallsBackWhereTheProviderKnowsNothing() = runBlocking {
        TestFileProvider.entries["bare"] = TestFileProvider.Entry(null, null, null, byteArrayOf(9))
        val handle = createPlatformFileHandle(resolver, TestFileProvider.uri("bare"), null)
        // With nothing from the provider, the name falls back to the URI's last segment, the type
        // to JPEG and the size to null.
        assertEquals("bare", handle.fileName)
        assertEquals(ContentType.Image.JPEG, handle.contentType)
        assertNull(handle.getSize())
        // An unknown entry does not fail when the handle is made, only when its bytes are read.
        assertFailsWith<Exception> { createPlatformFileHandle(resolver, TestFileProvider.uri("missing"), null).readAllBytes() }
        Unit
    }

    @Test
    fun httpUriIsReadWithHeadAndGet() = runBlocking {
        val png = pngBytes()
        val client = CydenoValidationsFactory.create("test-key", stub.baseUrl)
        // An enrollment supplies an upload link; uploading the PNG there gives the stub bytes to
        // serve at it.
        val link = client.enrollments.createEnrollment(EnrollmentRequest().toFormData()).body<EnrollmentResponse>().file_upload_link!!
        client.enrollments.uploadFile(link, png, "image/png")
        client.close()

        val handle = createPlatformFileHandle(resolver, Uri.parse(link), null)
        assertEquals(link.substringAfterLast('/'), handle.fileName)
        // JPEG although the bytes are PNG, so the type isn't taken from the content here.
        assertEquals(ContentType.Image.JPEG, handle.contentType)
        assertEquals(png.size.toLong(), handle.getSize())
        assertContentEquals(png, handle.readAllBytes())

        // face.PNG gives PNG, so the upper-case extension still decides the type. The stub has no
        // such upload, so the size is null and reading throws IllegalStateException.
        val missing = createPlatformFileHandle(resolver, Uri.parse("${stub.baseUrl}/uploads/face.PNG"), null)
        assertEquals("face.PNG", missing.fileName)
        assertEquals(ContentType.Image.PNG, missing.contentType)
        assertNull(missing.getSize())
        assertFailsWith<IllegalStateException> { missing.readAllBytes() }
        Unit
    }
}
