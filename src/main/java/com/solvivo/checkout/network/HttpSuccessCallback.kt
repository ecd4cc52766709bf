package com.solvivo.checkout.network

import com.solvivo.core.config.ConfigManager
import com.solvivo.core.models.BootLogModel
import com.solvivo.core.models.BootResponse

/**
 * Takes the boot answer: stores it and the log settings built from it, then runs onBootLoaded.
 */
internal class HttpSuccessCallback(private val onBootLoaded: () -> Unit) : (String) -> Unit {
    override fun invoke(body: String) {
        val bootResponse = HttpClient.json.decodeFromString<BootResponse>(body)
        ConfigManager.bootResponse = bootResponse
        ConfigManager.bootLogModel = BootLogModel(
            bootResponse.paths.logUrl,
            bootResponse.paths.eventsUrl,
            bootResponse.settings.logs.severity
        )
        onBootLoaded()
    }
}
