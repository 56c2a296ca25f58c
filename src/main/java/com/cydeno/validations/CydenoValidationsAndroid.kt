package com.cydeno.validations

import com.cydeno.validations.api.ValidationsApiJavaHelper
import kotlinx.coroutines.CoroutineScope

/**
 * Create a Java-friendly helper for this client.
 */
fun CydenoValidations.javaHelper(scope: CoroutineScope): ValidationsApiJavaHelper = ValidationsApiJavaHelper(this, scope)
