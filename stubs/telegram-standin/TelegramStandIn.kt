/*
 * Stand-in for Telegram's Bot API server, which can't be had here. One small program on a loopback
 * port: it answers getUpdates (long polling) and sendMessage for any bot token, and lets a person
 * play a Telegram user:
 *   curl -X POST --data '+998901234567' http://127.0.0.1:8081/chats/42/send   (send a text as chat 42)
 *   curl http://127.0.0.1:8081/chats/42/messages                              (what the bot sent to chat 42)
 * Start it with: mvn -q compile exec:java -Dexec.mainClass=telegram.standin.TelegramStandInKt [-Dexec.args=PORT]
 */
package telegram.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class TelegramStandIn(port: Int = 8081) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val lock = Object()
    private val updates = mutableListOf<Pair<Long, JsonElement>>()
    private val sent = mutableMapOf<Long, MutableList<String>>()
    private var nextUpdateId = 1L
    private var nextMessageId = 1L

    val port: Int get() = server.address.port

    init {
        server.executor = executor
        server.createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.path.trim('/').split('/')
                when {
                    path.size == 2 && path[0].startsWith("bot") && path[1] == "getUpdates" -> getUpdates(it)
                    path.size == 2 && path[0].startsWith("bot") && path[1] == "sendMessage" -> sendMessage(it)
                    path.size == 3 && path[0] == "chats" && path[2] == "send" && path[1].toLongOrNull() != null ->
                        reply(it, 200, buildJsonObject { put("ok", true); put("update_id", sendAsUser(path[1].toLong(), it.body())) })
                    path.size == 3 && path[0] == "chats" && path[2] == "messages" && path[1].toLongOrNull() != null ->
                        reply(it, 200, JsonArray(messagesTo(path[1].toLong()).map(::JsonPrimitive)))
                    else -> reply(it, 404, buildJsonObject { put("ok", false); put("error_code", 404); put("description", "Not Found") })
                }
            }
        }
    }

    fun start(): TelegramStandIn = apply { server.start() }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** A Telegram user in chat [chatId] sends [text] to the bot; answers the update's id. */
    fun sendAsUser(chatId: Long, text: String): Long = synchronized(lock) {
        val updateId = nextUpdateId++
        updates += updateId to buildJsonObject {
            put("update_id", updateId)
            put("message", buildJsonObject {
                put("message_id", nextMessageId++)
                put("chat", buildJsonObject { put("id", chatId) })
                put("text", text)
            })
        }
        lock.notifyAll()
        updateId
    }

    /** The texts the bot sent to chat [chatId], oldest first. */
    fun messagesTo(chatId: Long): List<String> = synchronized(lock) { sent[chatId].orEmpty().toList() }

    // Updates below the offset are confirmed and dropped; waits up to the timeout for a new one
    private fun getUpdates(exchange: HttpExchange) {
        // Only query-string parameters are read here, and limit and allowed_updates are ignored;
        // the Bot API also accepts parameters in a POST body.
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val offset = query["offset"]?.toLongOrNull() ?: 0L
        val deadline = System.currentTimeMillis() + (query["timeout"]?.toLongOrNull() ?: 0L).coerceIn(0, 50) * 1000
        val result = synchronized(lock) {
            updates.removeAll { it.first < offset }
            while (updates.isEmpty() && System.currentTimeMillis() < deadline) {
                lock.wait(maxOf(1L, deadline - System.currentTimeMillis()))
            }
            updates.map { it.second }
        }
        reply(exchange, 200, buildJsonObject { put("ok", true); put("result", JsonArray(result)) })
    }

    private fun sendMessage(exchange: HttpExchange) {
        // Only a JSON body is accepted, and a chat_id given as a @username string fails here,
        // though the Bot API accepts one. parse_mode is ignored, so Markdown is neither rendered
        // nor rejected as the Bot API would do.
        val body = Json.parseToJsonElement(exchange.body()).jsonObject
        val chatId = body["chat_id"]?.jsonPrimitive?.long
        val text = body["text"]?.jsonPrimitive?.content
        // Any numeric chat id is accepted, where the Bot API answers chat not found for a chat the
        // bot cannot reach.
        if (chatId == null || text == null) {
            reply(exchange, 400, buildJsonObject { put("ok", false); put("error_code", 400); put("description", "Bad Request: chat_id and text are required") })
            return
        }
        val messageId = synchronized(lock) {
            sent.getOrPut(chatId) { mutableListOf() } += text
            nextMessageId++
        }
        println("bot -> chat $chatId: $text")
        reply(exchange, 200, buildJsonObject {
            put("ok", true)
            // The result carries only message_id, chat and text, while the Bot API's Message also
            // has a date and further fields.
            put("result", buildJsonObject {
                put("message_id", messageId)
                put("chat", buildJsonObject { put("id", chatId) })
                put("text", text)
            })
        })
    }

    private fun HttpExchange.body(): String = requestBody.readBytes().toString(Charsets.UTF_8)

    private fun reply(exchange: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val standIn = TelegramStandIn(args.firstOrNull()?.toInt() ?: 8081).start()
    println("Telegram stand-in on http://127.0.0.1:${standIn.port}/ (set TELEGRAM_API_URL to it)")
    Thread.currentThread().join()
}
