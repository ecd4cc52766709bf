/*
 * Serializable description of the running SDK: its environment, platform, package, and SDK and
 * integration versions.
 */
package com.solvivo.core.models

import kotlinx.serialization.Serializable

@Serializable
data class SdkLogModel(
    val environment: String,
    val platform: String,
    val packageName: String,
    val sdkVersion: String,
    val platformIntegrationVersion: String
)
