/*
 * Test harness shared by the test classes. bankingTest starts the application from
 * application.conf against a test database. Api wraps the test client with JSON calls and helpers
 * for sign-in, admin login and cards. Each call returns a Reply with the status and the parsed
 * envelope, which tests read through the JsonElement get operator and items.
 */
package uz.gita.banking

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.server.config.ApplicationConfig
import io.ktor.server.config.MapApplicationConfig
import io.ktor.server.config.mergeWith
import io.ktor.server.testing.testApplication
import kotlin.random.Random
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Taken from the environment when set, so tests can run against another PostgreSQL instance.
 */
val TEST_DATABASE_URL: String = System.getenv("TEST_DATABASE_URL") ?: "jdbc:postgresql://localhost:5432/banking_test"

/** Starts the real module from application.conf against the test database, with [settings] on top. */
fun bankingTest(vararg settings: Pair<String, String>, block: suspend Api.() -> Unit) = testApplication {
    environment {
        // Settings passed by a test come last and override these defaults, which in turn override
        // application.conf.
        config = ApplicationConfig("application.conf").mergeWith(
            MapApplicationConfig(
                "database.url" to TEST_DATABASE_URL,
                "telegram.apiUrl" to "http://127.0.0.1:9/",
                "otp.sendLimitPerMinute" to "1000",
                *settings
            )
        )
    }
    // Started before the block, so the database and routes are ready for the first request.
    startApplication()
    Api(client).block()
}

/**
 * Seven random digits after +99890, so tests rarely share a phone in the common database.
 */
fun randomPhone() = "+99890" + Random.nextInt(1_000_000, 9_999_999)

class Reply(val status: Int, val body: JsonObject) {
    // Fails with a NullPointerException when the envelope has no data key.
    val data: JsonElement get() = body["data"]!!
    val errorCode: String? get() = (body["error"] as? JsonObject)?.get("code")?.jsonPrimitive?.content

    fun assertError(status: Int, code: String) {
        // Compares status and code as one pair, so a failure shows both, with the whole body as
        // the message.
        assertEquals(status to code, this.status to errorCode, body.toString())
        assertEquals("false", body["success"].toString())
    }
}

operator fun JsonElement.get(key: String): String = jsonObject[key]!!.jsonPrimitive.content
val JsonElement.items: JsonArray get() = jsonArray

class Api(val client: HttpClient) {
    suspend fun call(method: HttpMethod, path: String, token: String? = null, body: String? = null): Reply {
        val response = client.request(path) {
            this.method = method
            token?.let { bearerAuth(it) }
            body?.let { contentType(ContentType.Application.Json); setBody(it) }
        }
        // Every response is parsed as a JSON object, so a body that isn't JSON fails the test
        // here.
        return Reply(response.status.value, Json.parseToJsonElement(response.bodyAsText()).jsonObject)
    }

    suspend fun get(path: String, token: String? = null) = call(HttpMethod.Get, path, token)
    suspend fun post(path: String, body: String = "{}", token: String? = null) = call(HttpMethod.Post, path, token, body)

    suspend fun sendOtp(phone: String): String? =
        (post("/api/v1/auth/send-otp", """{"phone":"$phone"}""").data.jsonObject["otp"]?.jsonPrimitive?.content)

    suspend fun verify(phone: String, otp: String) = post("/api/v1/auth/verify-otp", """{"phone":"$phone","otp":"$otp"}""")

    /** Signs a new user in over OTP; answers the access token. */
    suspend fun login(phone: String = randomPhone()): String = verify(phone, sendOtp(phone)!!).data["accessToken"]

    suspend fun adminToken(): String = post("/api/v1/auth/admin/login", """{"secretKey":"admin-secret-key"}""").data["accessToken"]

    suspend fun userId(token: String): String = get("/api/v1/users/me", token).data["id"]

    /** An admin-made card with [balance], attached to the owner of [token] when given; answers its id and number. */
    suspend fun newCard(token: String? = null, balance: Double = 0.0, type: String = "UZCARD"): Pair<String, String> {
        val admin = adminToken()
        val card = post("/api/v1/admin/cards", """{"cardType":"$type","currency":"UZS"}""", admin).data
        // Tops up only for a positive balance; the default card starts at zero.
        if (balance > 0) call(HttpMethod.Patch, "/api/v1/admin/cards/${card["id"]}/balance", admin, """{"amount":$balance}""")
        if (token != null) post("/api/v1/cards/attach", """{"cardNumber":"${card["cardNumber"]}"}""", token)
        return card["id"] to card["cardNumber"]
    }

    suspend fun balance(token: String, cardId: String): Double = get("/api/v1/cards/$cardId", token).data["balance"].toDouble()
}
