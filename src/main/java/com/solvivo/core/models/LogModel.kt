/*
 * A complete JSON log entry: type, session, device, SDK and event parts, and the player id.
 */
package com.solvivo.core.models

import kotlinx.serialization.Serializable

@Serializable
data class LogModel(
    val type: String,
    val sessionId: String,
    val device: DeviceLogModel,
    val sdk: SdkLogModel,
    val event: EventLogModel,
    val playerUniqueId: String
)
