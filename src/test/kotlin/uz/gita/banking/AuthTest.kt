/*
 * End-to-end checks of sign-in: health, sending and verifying OTPs, the attempt and send limits,
 * refresh-token rotation and logout, admin login, and PIN storage. Codes are read from the
 * send-otp reply, which includes them in development mode.
 */
package uz.gita.banking

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import uz.gita.banking.models.tables.Users

class AuthTest {
    @Test
    fun `health answers ok`() = bankingTest {
        // The value is a JSON string, so its quotes are trimmed before comparing.
        assertEquals("ok", get("/health").body["status"]!!.toString().trim('"'))
    }

    @Test
    fun `send-otp answers the code in development mode and verify creates the user once`() = bankingTest {
        val phone = randomPhone()
        val first = verify(phone, sendOtp(phone)!!)
        assertEquals(200, first.status)
        // Values are read as text, so booleans are compared against "true" and "false".
        assertEquals("true", first.data["isNewUser"])
        val second = verify(phone, sendOtp(phone)!!)
        assertEquals("false", second.data["isNewUser"])
        assertTrue(second.data["accessToken"].isNotBlank() && second.data["refreshToken"].isNotBlank())
    }

    @Test
    fun `a wrong code counts an attempt until the limit answers 429`() = bankingTest {
        val phone = randomPhone()
        val code = sendOtp(phone)!!
        repeat(3) { verify(phone, "000000").assertError(400, "INVALID_OTP") }
        // After three failures even the correct code is refused, so the limit locks the code
        // itself.
        verify(phone, code).assertError(429, "OTP_MAX_ATTEMPTS")
    }

    @Test
    fun `send-otp past the rate limit answers RATE_LIMIT_EXCEEDED`() = bankingTest("otp.sendLimitPerMinute" to "2") {
        val phone = randomPhone()
        repeat(2) { sendOtp(phone) }
        post("/api/v1/auth/send-otp", """{"phone":"$phone"}""").assertError(429, "RATE_LIMIT_EXCEEDED")
    }

    @Test
    fun `refresh issues new tokens and the old refresh token stops working, logout revokes`() = bankingTest {
        val phone = randomPhone()
        val old = verify(phone, sendOtp(phone)!!).data["refreshToken"]
        val renewed = post("/api/v1/auth/refresh", """{"refreshToken":"$old"}""")
        assertEquals(200, renewed.status)
        // Refresh rotates the token: the reply carries a new refresh token, and the old one is
        // rejected from then on.
        assertNotEquals(old, renewed.data["refreshToken"])
        post("/api/v1/auth/refresh", """{"refreshToken":"$old"}""").assertError(401, "INVALID_TOKEN")

        val current = renewed.data["refreshToken"]
        // Logout takes the refresh token in the body; afterwards that token no longer refreshes.
        assertEquals(200, post("/api/v1/auth/logout", """{"refreshToken":"$current"}""").status)
        post("/api/v1/auth/refresh", """{"refreshToken":"$current"}""").assertError(401, "INVALID_TOKEN")
    }

    @Test
    fun `admin login needs the secret key and reaches admin routes, also after a refresh`() = bankingTest {
        post("/api/v1/auth/admin/login", """{"secretKey":"wrong"}""").assertError(403, "FORBIDDEN")
        assertEquals(200, get("/api/v1/admin/users", adminToken()).status)
        // An admin refresh token must yield an access token that still reaches admin routes, so
        // the role survives a refresh.
        val refresh = post("/api/v1/auth/admin/login", """{"secretKey":"admin-secret-key"}""").data["refreshToken"]
        val renewed = post("/api/v1/auth/refresh", """{"refreshToken":"$refresh"}""").data["accessToken"]
        assertEquals(200, get("/api/v1/admin/users", renewed).status)
    }

    @Test
    fun `the PIN is stored hashed`() = bankingTest {
        val token = login()
        assertEquals(200, post("/api/v1/auth/pin", """{"pin":"1234"}""", token).status)
        val phone = get("/api/v1/users/me", token).data["phone"]
        val hash = transaction { Users.selectAll().where { Users.phoneNumber eq phone }.single()[Users.pinCode]!! }
        // Bcrypt hashes start with $2.
        assertTrue(hash.startsWith("$2") && hash != "1234", hash)
        assertEquals("true", get("/api/v1/users/me", token).data["hasPin"])
    }
}
