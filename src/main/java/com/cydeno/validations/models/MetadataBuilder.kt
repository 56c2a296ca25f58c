package com.cydeno.validations.models

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds a metadata map for session creation with automatic type prefixing.
 *
 * Type prefixes are added automatically based on value type.
 * If a key already starts with a recognized prefix, no prefix is added.
 *
 * Prefix mapping (applied automatically based on Kotlin type):
 *   - `b_` : boolean
 *   - `i_` : Int or Long
 *   - `f_` : Double or Float
 *   - `s_` : String (default)
 *
 * Recognized prefixes (if a key already starts with one, no prefix is added):
 *   `s_`, `i_`, `f_`, `b_`, `t_`, `as_`
 *
 * Usage:
 *   val metadata = MetadataBuilder.build(
 *       "transaction_id" to "123456",          // string -> "s_transaction_id"
 *       "order_quantity" to 1,                 // integer -> "i_order_quantity"
 *       "order_value" to 15.30,                // float -> "f_order_value"
 *       "is_guest" to true,                    // boolean -> "b_is_guest"
 *       "s_already_prefixed" to "my_value",    // string -> "s_already_prefixed" (no double prefix)
 *       "t_created_at" to 1234567890           // explicit prefix -> "t_created_at"
 *   )
 */
object MetadataBuilder {

    /** Recognized custom_data key prefixes. Keys starting with any of these are not auto-prefixed. */
    private val recognizedPrefixes = listOf("s_", "i_", "f_", "b_", "t_", "as_")

    /**
     * Builds a prefixed metadata map from key-value pairs.
     * Type prefixes are added automatically based on the value type.
     * Keys already starting with a recognized prefix are kept unchanged.
     *
     * @param pairs Key-value pairs to include in the metadata
     * @return Map of prefixed String keys to JSON values
     */
    fun build(vararg pairs: Pair<String, Any>): Map<String, JsonElement> =
        pairs.associate { (key, value) ->
            applyTypePrefix(key, value) to when (value) {
                is String -> JsonPrimitive(value)
                is Number -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                is JsonElement -> value
                else -> JsonPrimitive(value.toString())
            }
        }

    /**
     * Applies type prefix based on value type.
     * If key already starts with a recognized prefix, returns unchanged.
     */
    internal fun applyTypePrefix(key: String, value: Any): String {
        // If key already has a recognized prefix, keep unchanged
        if (hasRecognizedPrefix(key)) {
            // The prefix check ignores the value, so a prefixed key is kept even when its type
            // disagrees: "s_count" to 5 stays "s_count" while the value is still sent as a number.
            // Matching is case-sensitive, so "S_x" becomes "s_S_x". Short, Byte and other Number
            // types fall to the "s_" default below, though build still encodes them as numbers.
            // Because build uses associate, pairs that end up with the same key, such as "x" to
            // "a" and "s_x" to "b", keep only the last value.
            return key
        }

        // Apply prefix based on value type
        return when (value) {
            is Boolean -> "b_$key"
            is Int, is Long -> "i_$key"
            is Double, is Float -> "f_$key"
            is String -> "s_$key"
            else -> "s_$key" // Default to string prefix
        }
    }

    /**
     * Returns true if the key starts with one of the recognized prefixes.
     */
    internal fun hasRecognizedPrefix(key: String): Boolean =
        recognizedPrefixes.any { key.startsWith(it) }
}
