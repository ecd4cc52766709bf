/*
 * JSON body of a boot request: an environment that may be null, plus player, device, app and SDK
 * details.
 */
package com.solvivo.core.models

import kotlinx.serialization.Serializable

@Serializable
data class BootRequest(
    val environment: String?,
    val language: String,
    val playerId: String,
    val deviceId: String,
    val screenInfo: String,
    val deviceModel: String,
    val deviceManufacturer: String,
    val packageName: String,
    val sdkVersion: String,
    val platformIntegrationVersion: String
)
