/*
 * Stand-in for the kotlin-telegram-bot library (com.github.kotlintelegrambot), which no registry
 * reachable here serves. It holds only the members that TelegramService calls, and does the real
 * work over the Telegram Bot API: long-polls getUpdates on its own thread and posts sendMessage.
 */
package com.github.kotlintelegrambot

import com.github.kotlintelegrambot.dispatcher.Dispatcher
import com.github.kotlintelegrambot.entities.ChatId
import com.github.kotlintelegrambot.entities.ParseMode
import com.github.kotlintelegrambot.entities.Update
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.slf4j.LoggerFactory

class Bot internal constructor(token: String, apiUrl: String, private val dispatcher: Dispatcher) {
    private val log = LoggerFactory.getLogger(Bot::class.java)
    private val baseUrl = apiUrl.trimEnd('/') + "/bot$token/"
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    private val json = Json { ignoreUnknownKeys = true }

    @Volatile private var poller: Thread? = null

    class Builder {
        var token: String = ""
        var apiUrl: String = "https://api.telegram.org/"
        internal val dispatcher = Dispatcher()
    }

    /**
     * Returns nothing: it throws IllegalStateException when the API answers ok false and lets
     * network errors through, whereas the library's sendMessage hands back a result value.
     */
    fun sendMessage(chatId: ChatId, text: String, parseMode: ParseMode? = null) {
        val body = buildJsonObject {
            put("chat_id", (chatId as ChatId.Id).id)
            put("text", text)
            parseMode?.let { put("parse_mode", it.modeName) }
        }
        call("sendMessage", HttpRequest.newBuilder(URI.create(baseUrl + "sendMessage"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())))
    }

    /** Starts long polling on its own thread and returns at once. */
    fun startPolling() {
        if (poller != null) return
        poller = thread(start = false, name = "telegram-polling", isDaemon = true) {
            var offset = 0L
            while (poller === Thread.currentThread()) {
                try {
                    val result = call("getUpdates", HttpRequest.newBuilder(URI.create(baseUrl + "getUpdates?timeout=$POLL_SECONDS&offset=$offset"))
                        .timeout(Duration.ofSeconds(POLL_SECONDS + 15L)).GET())
                    for (item in result.jsonArray) {
                        val update = json.decodeFromJsonElement(Update.serializer(), item)
                        offset = maxOf(offset, update.updateId + 1)
                        dispatcher.handle(this, update)
                    }
                } catch (e: InterruptedException) {
                    break
                } catch (e: Exception) {
                    if (poller !== Thread.currentThread()) break
                    log.warn("Telegram Bot API not reachable ({}); trying again in {} s", e.message ?: e.javaClass.simpleName, RETRY_SECONDS)
                    try { Thread.sleep(RETRY_SECONDS * 1000L) } catch (_: InterruptedException) { break }
                }
            }
        }
        poller?.start()
    }

    fun stopPolling() {
        poller?.also { poller = null }?.interrupt()
    }

    // Sends one Bot API request and answers its "result", or throws where the API refuses it
    private fun call(method: String, request: HttpRequest.Builder): JsonElement {
        val response = http.send(request.build(), HttpResponse.BodyHandlers.ofString())
        val answer = json.parseToJsonElement(response.body()).jsonObject
        if (answer["ok"]?.jsonPrimitive?.booleanOrNull != true) throw IllegalStateException("$method failed: ${answer["description"] ?: response.statusCode()}")
        return answer["result"] ?: JsonObject(emptyMap())
    }

    private companion object {
        const val POLL_SECONDS = 25
        const val RETRY_SECONDS = 5
    }
}

fun bot(body: Bot.Builder.() -> Unit): Bot {
    val builder = Bot.Builder().apply(body)
    return Bot(builder.token, builder.apiUrl, builder.dispatcher)
}

fun Bot.Builder.dispatch(body: Dispatcher.() -> Unit) {
    dispatcher.body()
}
