/*
 * Drives the transfer flow end to end through the bankingTest helpers: a card-number lookup,
 * starting a transfer that answers PENDING with a confirmToken, and confirming it by PIN or by
 * OTP. After each refused request the tests read balances again, so they show that money moves
 * only on a valid confirmation, and only once.
 */
package uz.gita.banking

import kotlin.test.Test
import kotlin.test.assertEquals

class TransferTest {
    /**
     * Builds the request body as raw JSON with the amount unquoted, so it is sent as a JSON
     * number. Callers either read the response or assert an error on it.
     */
    private suspend fun Api.start(token: String, from: String, to: String, amount: Double) =
        post("/api/v1/transfers", """{"fromCardId":"$from","toCardNumber":"$to","amount":$amount}""", token)

    @Test
    fun `check-card answers the masked number of a real card and CARD_NUMBER_NOT_FOUND else`() = bankingTest {
        val (_, number) = newCard(type = "HUMO")
        val found = get("/api/v1/transfers/check-card?cardNumber=$number")
        assertEquals("HUMO", found.data["cardType"])
        // The expected mask keeps the first and last four digits around " **** **** ", so
        // 8600123412345678 is expected as "8600 **** **** 5678".
        assertEquals(number.take(4) + " **** **** " + number.takeLast(4), found.data["cardNumber"])
        get("/api/v1/transfers/check-card?cardNumber=0000").assertError(404, "CARD_NUMBER_NOT_FOUND")
    }

    @Test
    fun `a transfer confirmed by PIN moves the money once and shows in both histories`() = bankingTest {
        val sender = login()
        val receiver = login()
        val (from, _) = newCard(sender, balance = 10_000.0)
        val (to, toNumber) = newCard(receiver)
        val started = start(sender, from, toNumber, 2_500.0)
        assertEquals("PENDING", started.data["status"])
        val token = started.data["confirmToken"]

        // The order is deliberate: confirming before any PIN exists gives PIN_NOT_SET, then a PIN
        // is set and a wrong one gives INVALID_PIN.
        post("/api/v1/transfers/confirm-pin", """{"confirmToken":"$token","pin":"1234"}""", sender).assertError(400, "PIN_NOT_SET")
        post("/api/v1/auth/pin", """{"pin":"1234"}""", sender)
        post("/api/v1/transfers/confirm-pin", """{"confirmToken":"$token","pin":"9999"}""", sender).assertError(400, "INVALID_PIN")
        // Neither refusal may debit, so the balance is still the starting 10,000.
        assertEquals(10_000.0, balance(sender, from))

        val done = post("/api/v1/transfers/confirm-pin", """{"confirmToken":"$token","pin":"1234"}""", sender)
        assertEquals("SUCCESS", done.data["status"])
        // 10,000 minus 2,500 leaves 7,500, and the receiver's card, which started empty, now holds
        // 2,500.
        assertEquals(7_500.0, balance(sender, from))
        assertEquals(2_500.0, balance(receiver, to))
        for (user in listOf(sender, receiver)) {
            // single() also asserts that each user has exactly one TRANSFER, and it carries the
            // same id in both histories.
            assertEquals(done.data["transactionId"], get("/api/v1/users/me/transactions?type=TRANSFER", user).data.items.single()["id"])
        }
        // Reusing a token that has already succeeded is refused, and the unchanged 7,500 proves
        // there was no second debit.
        post("/api/v1/transfers/confirm-pin", """{"confirmToken":"$token","pin":"1234"}""", sender).assertError(400, "CONFIRM_TOKEN_REQUIRED")
        assertEquals(7_500.0, balance(sender, from))
    }

    @Test
    fun `a transfer confirmed by an OTP moves the money`() = bankingTest {
        val phone = randomPhone()
        // The sender logs in with a known phone so that sendOtp can target the same number; the !!
        // fails the test if no code comes back.
        val sender = login(phone)
        val receiver = login()
        val (from, _) = newCard(sender, balance = 1_000.0)
        val (to, toNumber) = newCard(receiver)
        val token = start(sender, from, toNumber, 400.0).data["confirmToken"]
        val otp = sendOtp(phone)!!
        post("/api/v1/transfers/confirm-otp", """{"confirmToken":"$token","otp":"000000"}""", sender).assertError(400, "INVALID_OTP")
        assertEquals("SUCCESS", post("/api/v1/transfers/confirm-otp", """{"confirmToken":"$token","otp":"$otp"}""", sender).data["status"])
        // 1,000 minus 400 leaves 600, and the wrong OTP before it moved nothing.
        assertEquals(600.0, balance(sender, from))
        assertEquals(400.0, balance(receiver, to))
    }

    @Test
    fun `a transfer to the same card, too large, not positive or from a blocked card is refused`() = bankingTest {
        val sender = login()
        val (from, fromNumber) = newCard(sender, balance = 100.0)
        val (_, toNumber) = newCard()
        start(sender, from, fromNumber, 10.0).assertError(400, "TRANSFER_SAME_CARD")
        start(sender, from, toNumber, 1_000.0).assertError(400, "INSUFFICIENT_BALANCE")
        start(sender, from, toNumber, -5.0).assertError(400, "VALIDATION_ERROR")
        start(sender, from, "0000", 10.0).assertError(404, "CARD_NUMBER_NOT_FOUND")
        // Blocking comes last, so each earlier refusal has only its own cause; the final 100 shows
        // that no refused request debited.
        post("/api/v1/cards/$from/block", token = sender)
        start(sender, from, toNumber, 10.0).assertError(400, "CARD_BLOCKED")
        assertEquals(100.0, balance(sender, from))
    }
}
