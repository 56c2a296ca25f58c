package com.cydeno.validations.platform

import android.content.ContentResolver
import android.net.Uri

import io.ktor.client.HttpClient

/**
 * Factory for the Android file handle; the resolver, URI and optional HTTP client go straight
 * into the handle unchanged.
 */
fun createPlatformFileHandle(
    contentResolver: ContentResolver,
    uri: Uri,
    httpClient: HttpClient?
): PlatformFileHandle = PlatformFileHandle(contentResolver, uri, httpClient)
