/*
 * Builds structured log entries and ships them in the background. The severity threshold is worked
 * out once from the boot log config and cached. Each accepted message becomes a JSON LogModel
 * combining device, SDK and session data. The JSON is sent on an IO coroutine when a log URL is
 * configured, and is also echoed to logcat in debug mode.
 */
package com.solvivo.checkout.controller

import android.util.Log
import com.solvivo.checkout.tracking.SessionInfo
import com.solvivo.core.config.ConfigManager
import com.solvivo.core.models.DeviceLogModel
import com.solvivo.core.models.EventLogModel
import com.solvivo.core.models.LogModel
import com.solvivo.core.models.SdkLogModel
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal object SdkLogger {
    /**
     * The SupervisorJob keeps one failed send from cancelling the scope or later sends.
     */
    val logScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var sessionTag = ""
    /**
     * -1 means not yet resolved; any other value is reused, so later changes to
     * bootLogModel.severity are not seen.
     */
    var cachedLevel = -1

    // Levels: 1 fatal, 2 error, 3 warn, 4 info; 0 disables logging
    fun resolveLevel(): Int {
        if (cachedLevel == -1) {
            cachedLevel = when (ConfigManager.bootLogModel.severity.lowercase()) {
                "fatal" -> 1
                "error" -> 2
                "warn" -> 3
                "info" -> 4
                else -> 0
            }
        }
        return cachedLevel
    }

    fun log(level: Int, tag: String, message: String) {
        val logLevel = resolveLevel()
        // A message passes when its level is at most the threshold, for example warn (3) passes
        // under info (4) but info (4) is dropped under error (2).
        if (logLevel < level || logLevel == 0) return
        val event = EventLogModel(
            level = level,
            tag = tag,
            message = message,
            trackerAppSessionId = SessionInfo.appSessionId(),
            trackerSessionId = SessionInfo.sessionId()
        )
        val deviceLogModel = DeviceLogModel(
            screenInfo = ConfigManager.deviceInfo().screenInfoModel.screenInfo,
            language = Locale.getDefault().toString(),
            deviceID = ConfigManager.deviceInfo().deviceId,
            deviceModel = ConfigManager.deviceInfo().deviceModel,
            deviceManufacturer = ConfigManager.deviceInfo().deviceManufacturer
        )
        val sdkLogModel = SdkLogModel(
            ConfigManager.configModel?.environment.toString(),
            "Android",
            ConfigManager.versionInfoModel.packageName,
            "1.3.1",
            ConfigManager.platformIntegrationVersion
        )

        val log = LogModel(
            type = "log",
            sessionId = sessionTag,
            device = deviceLogModel,
            sdk = sdkLogModel,
            event = event,
            playerUniqueId = ConfigManager.customerId
        )
        val json = Json.encodeToString(log)
        val url = ConfigManager.bootLogModel.logUrl

        // With an empty log URL the entry is built but not sent.
        if (url.isNotEmpty()) {
            logScope.launch {
                LogSendTask(json)
            }
        }
        // The logcat copy depends only on debugMode and the level filter, not on the URL.
        if (ConfigManager.debugMode) Log.v("AC_Logger", json)
    }

}
