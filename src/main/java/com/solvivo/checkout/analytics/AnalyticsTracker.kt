package com.solvivo.checkout.analytics

import com.solvivo.checkout.network.HttpClient
import com.solvivo.checkout.tracking.SessionInfo
import com.solvivo.core.config.ConfigManager

/**
 * Sends the SDK's analytics events as JSON to the events URL of the boot answer; before a boot
 * there is no URL and nothing is sent.
 */
internal object AnalyticsTracker {
    fun track(event: String, message: String) = send(mapOf("event" to event, "message" to message))

    fun trackError(type: String, event: String, code: Int, message: String) =
        send(mapOf("type" to type, "event" to event, "code" to code.toString(), "message" to message))

    private fun send(fields: Map<String, String>) {
        val url = ConfigManager.bootLogModel.eventsUrl
        if (url.isEmpty()) return
        val event = fields + mapOf(
            "appSessionId" to SessionInfo.appSessionId(),
            "sessionId" to SessionInfo.sessionId(),
            "playerUniqueId" to ConfigManager.customerId
        )
        HttpClient.post(url, event, {}, {})
    }
}
