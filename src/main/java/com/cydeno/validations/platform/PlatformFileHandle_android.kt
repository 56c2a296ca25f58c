package com.cydeno.validations.platform

import android.content.ContentResolver
import android.net.Uri

import io.ktor.client.HttpClient

/**
 * Android actual for the common factory; the resolver, URI and optional HTTP client go straight
 * into the handle unchanged.
 */
actual fun createPlatformFileHandle(
    contentResolver: ContentResolver,
    uri: Uri,
    httpClient: HttpClient?
): PlatformFileHandle = PlatformFileHandle(contentResolver, uri, httpClient)
