/*
 * End-to-end checks of bill payments: the provider catalogue and exchange rates, a payment with
 * its history entry and each refusal code, and concurrent payments against one balance.
 */
package uz.gita.banking

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class PaymentTest {
    @Test
    fun `providers are listed by category and exchange rates answered`() = bankingTest {
        val mobile = get("/api/v1/payments/providers?category=MOBILE").data.items
        assertTrue(mobile.isNotEmpty() && mobile.all { it["category"] == "MOBILE" })
        // The full list must be larger, so providers of other categories exist besides MOBILE.
        assertTrue(get("/api/v1/payments/providers").data.items.size > mobile.size)
        assertEquals("USD", get("/api/v1/exchange/rates").data.items.first()["currency"])
    }

    @Test
    fun `a payment lowers the balance and shows in the history, else its code`() = bankingTest {
        val token = login()
        val (cardId, _) = newCard(token, balance = 1_000.0)
        val provider = get("/api/v1/payments/providers").data.items.first()["id"]
        // Builds a payment body for this card. Passing the card id as providerId gives an id that
        // matches no provider.
        fun body(providerId: String, amount: Int) = """{"providerId":"$providerId","cardId":"$cardId","amount":$amount,"account":"901234567"}"""

        assertEquals(200, post("/api/v1/payments", body(provider, 300), token).status)
        assertEquals(700.0, balance(token, cardId))
        assertEquals("PAYMENT", get("/api/v1/users/me/transactions", token).data.items.single()["type"])

        post("/api/v1/payments", body(provider, 5_000), token).assertError(400, "INSUFFICIENT_BALANCE")
        post("/api/v1/payments", body(provider, -300), token).assertError(400, "VALIDATION_ERROR")
        post("/api/v1/payments", body(cardId, 10), token).assertError(404, "PROVIDER_NOT_FOUND")
        post("/api/v1/cards/$cardId/block", token = token)
        post("/api/v1/payments", body(provider, 10), token).assertError(400, "CARD_BLOCKED")
        // None of the refused payments touched the balance: it stays at 1000 - 300 = 700.
        assertEquals(700.0, balance(token, cardId))
    }

    @Test
    fun `payments made at the same time never take more than the balance`() = bankingTest {
        val token = login()
        val (cardId, _) = newCard(token, balance = 200.0)
        val provider = get("/api/v1/payments/providers").data.items.first()["id"]
        val body = """{"providerId":"$provider","cardId":"$cardId","amount":30,"account":"901234567"}"""
        // Ten payments of 30 race against a balance of 200. Only six fit, taking 180 and leaving
        // 20, so the other four must fail.
        val paid = coroutineScope { (1..10).map { async { post("/api/v1/payments", body, token).status == 200 } }.awaitAll() }
        assertEquals(6, paid.count { it })
        assertEquals(20.0, balance(token, cardId))
    }
}
