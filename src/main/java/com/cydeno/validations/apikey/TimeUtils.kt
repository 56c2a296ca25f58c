package com.cydeno.validations.apikey

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Time utilities for API key operations.
 */
object TimeUtils {

    /**
     * Gets the current time as Unix timestamp in seconds.
     */
    @OptIn(ExperimentalTime::class)
    fun currentTimeSeconds(): Long {
        // Sub-second precision is dropped, so the value is whole seconds since the Unix epoch.
        return Clock.System.now().epochSeconds
    }

    /**
     * Formats a Unix timestamp to a human-readable date string in UTC.
     * @param timestamp Unix timestamp in seconds
     * @return Formatted date string (e.g., "2025-01-15 14:30:00 UTC")
     */
    @OptIn(ExperimentalTime::class)
    fun formatUnixTimestamp(timestamp: Long): String {
        val instant = Instant.fromEpochSeconds(timestamp)
        val dateTime = instant.toLocalDateTime(TimeZone.UTC)

        // Month, day and time fields are zero-padded to two digits, e.g. 2025-01-05 09:03:07 UTC;
        // the year is not padded.
        return "${dateTime.year}-${dateTime.monthNumber.toString().padStart(2, '0')}-${
            dateTime.day.toString().padStart(2, '0')
        } ${dateTime.hour.toString().padStart(2, '0')}:${
            dateTime.minute.toString().padStart(2, '0')
        }:${dateTime.second.toString().padStart(2, '0')} UTC"
    }
}
