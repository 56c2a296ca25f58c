/*
 * Holds four document-type identifiers as compile-time string constants, written in lowercase with
 * hyphens.
 */
package com.cydeno.validations.models

object DocumentTypes {
    // Types of documents
    const val NATIONAL_ID = "national-id"
    const val PASSPORT = "passport"
    const val DRIVER_LICENSE = "driver-license"
    const val FOREIGN_ID = "foreign-id"
}
