/*
 * One log line's level, tag and text, with both tracker session ids.
 */
package com.solvivo.core.models

import kotlinx.serialization.Serializable

@Serializable
data class EventLogModel(
    val level: Int,
    val tag: String,
    val message: String,
    val trackerAppSessionId: String,
    val trackerSessionId: String
)
