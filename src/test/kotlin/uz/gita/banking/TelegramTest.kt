/*
 * Drives the Telegram bot end to end against TelegramStandIn: greeting, linking a typed phone,
 * refusing text that is not a phone, and delivering the OTP to the linked chat. Development mode
 * is off, so send-otp keeps the code out of its reply.
 */
package uz.gita.banking

import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import telegram.standin.TelegramStandIn

class TelegramTest {
    @Test
    fun `the bot greets, links a phone, refuses a bad one and delivers the OTP to the linked chat`() {
        val telegram = TelegramStandIn(port = 0).start()
        try {
            bankingTest("telegram.apiUrl" to "http://127.0.0.1:${telegram.port}/", "app.development" to "false") {
                val chat = Random.nextLong(1, Long.MAX_VALUE)
                suspend fun say(text: String): String {
                    val before = telegram.messagesTo(chat).size
                    telegram.sendAsUser(chat, text)
                    // Polls up to 200 times at 50 ms, about ten seconds, for a new message in this
                    // chat and returns it.
                    repeat(200) { if (telegram.messagesTo(chat).size > before) return telegram.messagesTo(chat).last(); delay(50) }
                    error("the bot did not answer '$text'")
                }

                assertTrue("Welcome" in say("/start"))
                val digits = Random.nextInt(1_000_000, 9_999_999).toString()
                val phone = "+99890$digits"
                // The phone is typed with spaces, a dash and no plus; the reply must show it as
                // +99890 followed by the digits.
                assertTrue("Phone *$phone* linked" in say("998 90 ${digits.take(3)}-${digits.drop(3)}"))
                assertTrue("doesn't look like a phone number" in say("hello"))

                val sent = post("/api/v1/auth/send-otp", """{"phone":"$phone"}""")
                assertEquals(JsonNull, sent.data.jsonObject["otp"])
                // Waits for a fourth message, which is the OTP after the three bot replies above.
                repeat(200) { if (telegram.messagesTo(chat).size < 4) delay(50) }
                val code = Regex("`(\\d{6})`").find(telegram.messagesTo(chat).last())?.groupValues?.get(1)
                assertEquals(200, verify(phone, code ?: error("no OTP reached the chat")).status)
            }
        } finally {
            telegram.stop()
        }
    }
}
