/*
 * Stand-in for the payments backend, a server this machine cannot reach: an HTTP server on
 * 127.0.0.1. A boot needs a known checkout public key (the Authorization header) and a player id,
 * and is answered with that key's settings from keys.json beside this file and with paths that
 * point at this server. It prints each log and event it receives, answers the key's price points,
 * serves the checkout pages (loading one stands for the user paying that session), and answers an
 * order status from what was paid: a session never paid fails.
 */
package example.payments

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class PaymentsBackend(port: Int = 0, dataFile: File = File("stubs/example/payments/keys.json")) {
    private val keys = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val paidSessions = ConcurrentHashMap.newKeySet<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url = "http://127.0.0.1:${server.address.port}"
    val orderStatusRequests = AtomicInteger()
    val logsAndEvents = ConcurrentLinkedQueue<String>()

    init {
        server.createContext("/mobile/v4/boot") { exchange ->
            val settings = exchange.settings()
            val playerId = exchange.body()["playerId"]?.jsonPrimitive?.content.orEmpty()
            when {
                settings == null -> exchange.answer(401, "unknown checkout public key")
                playerId.isEmpty() -> exchange.answer(400, "no player id")
                else -> exchange.answer(200, boot(settings).toString())
            }
        }
        server.createContext("/logs") { exchange -> exchange.print("log") }
        server.createContext("/events") { exchange -> exchange.print("event") }
        server.createContext("/pricepoints") { exchange ->
            val settings = exchange.settings()
            if (settings == null) {
                exchange.answer(401, "unknown checkout public key")
            } else {
                exchange.answer(200, buildJsonObject { put("pricePoints", settings.getValue("pricePoints")) }.toString())
            }
        }
        server.createContext("/checkout/") { exchange ->
            exchange.pay(exchange.requestURI.path.substringAfter("/checkout/"))
        }
        server.createContext("/wrapper") { exchange ->
            exchange.pay(exchange.requestURI.query.orEmpty().split("&")
                .firstOrNull { it.startsWith("sessionToken=") }.orEmpty().substringAfter("="))
        }
        server.createContext("/orders/status") { exchange ->
            val request = exchange.body()
            val sessionId = request["sessionId"]?.jsonPrimitive?.content.orEmpty()
            println("backend: order status asked for session $sessionId (${orderStatusRequests.incrementAndGet()})")
            if (sessionId in paidSessions) {
                exchange.answer(200, buildJsonObject {
                    put("orderId", "order-$sessionId")
                    put("status", "paid")
                    put("purchaseId", request["purchaseId"]?.jsonPrimitive?.content)
                }.toString())
            } else {
                exchange.answer(402, "session not paid")
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun boot(settings: JsonObject) = buildJsonObject {
        putJsonObject("settings") {
            putJsonObject("presentation") {
                put("browserMode", settings.getValue("browserMode"))
                put("overrideConfig", settings.getValue("overrideConfig"))
                put("useCheckoutWrapper", settings.getValue("useCheckoutWrapper"))
            }
            putJsonObject("logs") { put("severity", settings.getValue("severity")) }
        }
        putJsonObject("paths") {
            put("logUrl", "$url/logs")
            put("eventsUrl", "$url/events")
            put("wrapperUrl", "$url/wrapper")
            put("pricePointsUrl", "$url/pricepoints")
            put("orderStatusUrl", "$url/orders/status")
        }
        putJsonObject("validations") { put("purchaseId", settings.getValue("purchaseIdPatterns")) }
    }

    private fun HttpExchange.settings() = requestHeaders.getFirst("Authorization")?.let { keys[it]?.jsonObject }

    private fun HttpExchange.body() =
        Json.parseToJsonElement(requestBody.bufferedReader().use { it.readText() }).jsonObject

    private fun HttpExchange.print(kind: String) {
        val text = requestBody.bufferedReader().use { it.readText() }
        logsAndEvents.add("$kind $text")
        val event = Json.parseToJsonElement(text).jsonObject["event"]
        println("backend: $kind ${if (event is JsonObject) "${event["tag"]}: ${event["message"]}" else text}")
        answer(200, "{}")
    }

    private fun HttpExchange.pay(sessionToken: String) {
        paidSessions.add(sessionToken)
        println("backend: checkout page loaded, session $sessionToken paid")
        answer(200, "<html><body>Paid</body></html>", "text/html")
    }

    private fun HttpExchange.answer(status: Int, text: String, type: String = "application/json") {
        val bytes = text.toByteArray()
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val backend = PaymentsBackend(args.firstOrNull()?.toInt() ?: 8080)
    println("backend: listening on ${backend.url}")
}
