/*
 * Checks the static images and API docs, and that malformed requests, missing or bad tokens and
 * unknown routes all answer with the JSON error envelope.
 */
package uz.gita.banking

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class StaticAndErrorsTest {
    @Test
    fun `images, docs and raw specs are served`() = bankingTest("swagger.serverUrl" to "https://bank.example") {
        // The leading bytes of the PNG signature, compared with the first four bytes of each
        // image.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        for (path in listOf("/static/logos/beeline.png", "/static/cards/humo.png", "/static/avatars/default.png")) {
            assertTrue(client.get(path).readRawBytes().take(4) == png.toList(), path)
        }
        for (path in listOf("/swagger", "/docs")) {
            assertTrue(client.get(path).bodyAsText().contains("<html", ignoreCase = true), path)
        }
        val full = client.get("/openapi/documentation.yaml").bodyAsText()
        val student = client.get("/openapi/student-documentation.yaml").bodyAsText()
        assertTrue("servers:\n  - url: https://bank.example" in full && "servers:\n  - url: https://bank.example" in student)
        // The student spec must leave out the admin paths that the full spec lists.
        assertTrue("/api/v1/admin/users" in full && "/api/v1/admin/" !in student)
    }

    @Test
    fun `a bad body, a bad id and no token answer the envelope with their code`() = bankingTest {
        val token = login()
        // A body without the otp field fails to deserialize and answers 400.
        post("/api/v1/auth/verify-otp", """{"phone":"+998901234567"}""").assertError(400, "VALIDATION_ERROR")
        post("/api/v1/auth/send-otp", "not json").assertError(400, "VALIDATION_ERROR")
        get("/api/v1/cards/not-a-uuid", token).assertError(400, "VALIDATION_ERROR")
        get("/api/v1/cards").assertError(401, "UNAUTHORIZED")
        get("/api/v1/cards", "not.a.token").assertError(401, "UNAUTHORIZED")
        get("/api/v1/no-such-route").assertError(404, "NOT_FOUND")
    }
}
