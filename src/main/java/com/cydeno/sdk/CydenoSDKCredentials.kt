/*
 * Carries the API key that ValidationsSDKHandler.Builder either resolves or uses unchanged.
 */
package com.cydeno.sdk

data class CydenoSDKCredentials(val apiKey: String)
