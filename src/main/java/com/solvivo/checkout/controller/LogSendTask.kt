package com.solvivo.checkout.controller

import android.util.Log
import com.solvivo.checkout.network.HttpClient
import com.solvivo.core.config.ConfigManager

/**
 * Sends one SDK log, already JSON, to the log URL of the boot answer. A failed send is only
 * written to the console, since logging it again would send again.
 */
internal class LogSendTask(json: String) {
    init {
        HttpClient.send(ConfigManager.bootLogModel.logUrl, json, {}) { message ->
            Log.w("AC_Logger", "Log not sent: $message")
        }
    }
}
