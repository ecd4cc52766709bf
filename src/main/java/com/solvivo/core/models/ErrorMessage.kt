/*
 * Numeric code, text and optional extra detail handed to the failure callbacks.
 */
package com.solvivo.core.models

data class ErrorMessage(val code: Int, val message: String, val extraMessage: String?)
