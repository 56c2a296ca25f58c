/*
 * Holds an SDK log batch with device and session details plus its events, and checks it before
 * use. validate throws SdkLogValidationException at the first failed rule; normalized returns a
 * copy whose platform is lowercased the same way validate compares it.
 */
package com.cydeno.validations.models

import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * Root structure for SDK event logs
 */
@Serializable
data class SDKLog(
	val sdk_version: String,
	val platform: String,
	val timestamp: Long,
	val device_model: String? = null,
	val os_version: String? = null,
	val process_id: String? = null,
	val flow_id: String? = null,
	val validation_id: String? = null,
	val account_id: String? = null,
	val client_id: String? = null,
	val events: List<SDKEvent>
) {
	/**
	 * Checks stop at the first failure, so a blank platform reports EMPTY_PLATFORM, not
	 * INVALID_PLATFORM.
	 */
	fun validate() {
		if (sdk_version.isBlank()) throw SdkLogValidationException(SdkLogValidationCode.EMPTY_SDK_VERSION)
		if (platform.isBlank()) throw SdkLogValidationException(SdkLogValidationCode.EMPTY_PLATFORM)

		// Locale.ROOT makes "IOS" map to "ios" whatever the device's default locale.
		val normalizedPlatform = platform.lowercase(Locale.ROOT)
		if (normalizedPlatform !in VALID_PLATFORMS) {
			throw SdkLogValidationException(SdkLogValidationCode.INVALID_PLATFORM)
		}

		if (events.isEmpty()) throw SdkLogValidationException(SdkLogValidationCode.EMPTY_EVENTS)
		// Exactly 50 events passes; 51 fails.
		if (events.size > MAX_EVENTS_PER_REQUEST) {
			throw SdkLogValidationException(SdkLogValidationCode.TOO_MANY_EVENTS)
		}

		// Each event is checked only after the batch-level checks pass.
		events.forEach { it.validate() }
	}

	fun normalized(): SDKLog {
		return copy(platform = platform.lowercase(Locale.ROOT))
	}

	companion object {
		const val MAX_EVENTS_PER_REQUEST = 50

		val VALID_PLATFORMS = setOf("android", "ios")
	}
}
