/*
 * String identifiers for the two validation types named here.
 */
package com.cydeno.validations.models

object ValidationTypes {
    const val FACE_RECOGNITION = "face-recognition"
    const val DOCUMENT_VALIDATION = "document-validation"
}
