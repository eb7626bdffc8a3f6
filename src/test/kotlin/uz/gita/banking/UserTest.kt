/*
 * Checks reading and updating the current user's profile, and the card, type and page filters of
 * the transaction history, through the bankingTest helpers.
 */
package uz.gita.banking

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.jsonObject

class UserTest {
    @Test
    fun `the profile is read with the default avatar and its full name updated`() = bankingTest {
        val token = login()
        val profile = get("/api/v1/users/me", token)
        assertEquals("/static/avatars/default.png", profile.data["photoUrl"])
        // PUT goes through the generic call helper; the new name is checked in its response and
        // again in a fresh GET, which shows it was saved.
        val updated = call(io.ktor.http.HttpMethod.Put, "/api/v1/users/me", token, """{"fullName":"Ali Valiyev"}""")
        assertEquals("Ali Valiyev", updated.data["fullName"])
        assertEquals("Ali Valiyev", get("/api/v1/users/me", token).data["fullName"])
    }

    @Test
    fun `the history is filtered by card and by type, page by page`() = bankingTest {
        val token = login()
        val (cardA, _) = newCard(token, balance = 10_000.0)
        val (cardB, _) = newCard(token, balance = 10_000.0)
        val provider = get("/api/v1/payments/providers").data.items.first()["id"]
        // Two payments are made on cardA and one on cardB, so cardA with PAYMENT matches two
        // items.
        for ((card, amount) in listOf(cardA to 100, cardA to 200, cardB to 300)) {
            post("/api/v1/payments", """{"providerId":"$provider","cardId":"$card","amount":$amount,"account":"1"}""", token)
        }
        post("/api/v1/loans", """{"amount":1000,"termMonths":2,"cardId":"$cardA"}""", token)

        // With pageSize 1, those two matches make totalPages 2, and page 2 holds the second of
        // them.
        val page = get("/api/v1/users/me/transactions?cardId=$cardA&type=PAYMENT&pageSize=1&page=2", token)
        assertEquals(1, page.data.items.size)
        assertEquals(cardA, page.data.items[0]["cardId"])
        assertEquals("PAYMENT", page.data.items[0]["type"])
        val meta = page.body["meta"]!!.jsonObject
        // The meta values are compared through toString(), which leaves JSON numbers unquoted.
        assertEquals(listOf("2", "1", "2", "2"), listOf("page", "pageSize", "total", "totalPages").map { meta[it].toString() })
        // With no filter, the test expects a total of 4: the three payments plus the loan.
        assertEquals(4, get("/api/v1/users/me/transactions", token).body["meta"]!!["total"].toInt())
    }
}
