/*
 * End-to-end checks of a user's cards: attaching an unowned card, marking one main, blocking and
 * deleting. Cards come from newCard, which creates them through the admin API.
 */
package uz.gita.banking

import io.ktor.http.HttpMethod
import kotlin.test.Test
import kotlin.test.assertEquals

class CardTest {
    @Test
    fun `an unowned card is attached once, listed and shown`() = bankingTest {
        val token = login()
        // Created without a token, so the card has no owner yet and can be attached by its number.
        val (cardId, number) = newCard()
        val attached = post("/api/v1/cards/attach", """{"cardNumber":"$number"}""", token)
        assertEquals(201, attached.status)
        assertEquals(listOf(cardId), get("/api/v1/cards", token).data.items.map { it["id"] })
        assertEquals(number.takeLast(4), get("/api/v1/cards/$cardId", token).data["cardNumber"].takeLast(4))

        // Once attached, the card can't be attached by another user, and another user asking for
        // it gets 404.
        post("/api/v1/cards/attach", """{"cardNumber":"$number"}""", login()).assertError(400, "CARD_ALREADY_ATTACHED")
        post("/api/v1/cards/attach", """{"cardNumber":"0000"}""", token).assertError(404, "CARD_NUMBER_NOT_FOUND")
        get("/api/v1/cards/$cardId", login()).assertError(404, "CARD_NOT_FOUND")
    }

    @Test
    fun `making a card main clears the other one`() = bankingTest {
        val token = login()
        val (first, _) = newCard(token)
        val (second, _) = newCard(token)
        post("/api/v1/cards/$first/main", token = token)
        post("/api/v1/cards/$second/main", token = token)
        // Maps each card id to its isMain text; only the card marked last may be true.
        assertEquals(mapOf(first to "false", second to "true"), get("/api/v1/cards", token).data.items.associate { it["id"] to it["isMain"] })
    }

    @Test
    fun `a blocked card shows blocked and a card with history and a loan can be removed`() = bankingTest {
        val token = login()
        val (cardId, _) = newCard(token, balance = 5_000.0)
        post("/api/v1/loans", """{"amount":1000,"termMonths":2,"cardId":"$cardId"}""", token)
        post("/api/v1/cards/$cardId/block", token = token)
        assertEquals("true", get("/api/v1/cards/$cardId", token).data["isBlocked"])

        // Deletion must succeed although a loan and its disbursement point at the card.
        assertEquals(200, call(HttpMethod.Delete, "/api/v1/cards/$cardId", token).status)
        assertEquals(0, get("/api/v1/cards", token).data.items.size)
        call(HttpMethod.Delete, "/api/v1/cards/$cardId", token).assertError(404, "CARD_NOT_FOUND")
    }
}
