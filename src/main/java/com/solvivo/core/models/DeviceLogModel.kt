/*
 * Screen, language and device details that LogModel carries in its device field.
 */
package com.solvivo.core.models

import kotlinx.serialization.Serializable

@Serializable
data class DeviceLogModel(
    val screenInfo: String,
    val language: String,
    val deviceID: String,
    val deviceModel: String,
    val deviceManufacturer: String
)
