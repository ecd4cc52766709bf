package com.solvivo.checkout.network

import com.solvivo.core.config.ConfigManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Posts JSON to the backend off the caller's thread, with the checkout public key in the
 * Authorization header. A 2xx answer's text goes to the success callback; anything else (no
 * connection, another status, an answer that cannot be read) goes to the failure callback with its
 * message.
 */
internal object HttpClient {
    val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    inline fun <reified T> post(
        url: String,
        body: T,
        noinline onSuccess: (String) -> Unit,
        noinline onFailure: (String) -> Unit
    ) = send(url, json.encodeToString(body), onSuccess, onFailure)

    fun send(url: String, body: String, onSuccess: (String) -> Unit, onFailure: (String) -> Unit) {
        scope.launch {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                ConfigManager.configModel?.let {
                    connection.setRequestProperty("Authorization", it.checkoutPublicKey)
                }
                connection.outputStream.use { it.write(body.toByteArray()) }
                val status = connection.responseCode
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (status !in 200..299) throw IOException("HTTP $status $text")
                onSuccess(text)
            } catch (e: Exception) {
                onFailure(e.message ?: e.toString())
            }
        }
    }
}
