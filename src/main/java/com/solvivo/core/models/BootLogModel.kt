/*
 * Log and events URLs, plus the minimum log severity, from the boot answer.
 */
package com.solvivo.core.models

data class BootLogModel(val logUrl: String, val eventsUrl: String, val severity: String)
