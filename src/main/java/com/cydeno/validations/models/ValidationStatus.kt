/*
 * Status strings a validation can take: pending, success or failure.
 */
package com.cydeno.validations.models

object ValidationStatus {
    const val PENDING = "pending"
    const val SUCCESS = "success"
    const val FAILURE = "failure"
}
