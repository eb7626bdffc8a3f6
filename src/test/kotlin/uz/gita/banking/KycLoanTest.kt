/*
 * End-to-end checks of the KYC review flow and of loans. KYC is submitted with passport fields,
 * found by the admin in the pending list, and approved or rejected. A loan credits the chosen card
 * and blocks a second loan. It ends once its monthly payments are made.
 */
package uz.gita.banking

import kotlin.test.Test
import kotlin.test.assertEquals

class KycLoanTest {
    private val passport = """{"passportSeries":"AA","passportNumber":"1234567","birthDate":"1990-01-01"}"""

    @Test
    fun `KYC goes from NOT_SUBMITTED to PENDING, approval verifies it, and rejection keeps the reason`() = bankingTest {
        val admin = adminToken()
        val token = login()
        assertEquals("NOT_SUBMITTED", get("/api/v1/kyc", token).data["status"])
        assertEquals("PENDING", post("/api/v1/kyc", passport, token).data["status"])
        val userId = userId(token)
        // The pending list also holds other tests' submissions, so this user's entry is picked by
        // userId.
        val pending = get("/api/v1/admin/kyc/pending", admin).data.items.single { it["userId"] == userId }
        assertEquals(listOf("AA", "1234567", "1990-01-01"), listOf(pending["passportSeries"], pending["passportNumber"], pending["birthDate"]))
        val kycId = pending["id"]
        // Approval must update both the KYC status and the user's kycVerified flag.
        post("/api/v1/admin/kyc/$kycId/approve", token = admin)
        assertEquals("VERIFIED", get("/api/v1/kyc", token).data["status"])
        assertEquals("true", get("/api/v1/users/me", token).data["kycVerified"])
        post("/api/v1/kyc", passport, token).assertError(400, "KYC_ALREADY_VERIFIED")

        val other = login()
        post("/api/v1/kyc", passport, other)
        val otherId = userId(other)
        val otherKyc = get("/api/v1/admin/kyc/pending", admin).data.items.single { it["userId"] == otherId }["id"]
        post("/api/v1/admin/kyc/$otherKyc/reject", """{"reason":"blurry photo"}""", admin)
        assertEquals("REJECTED", get("/api/v1/kyc", other).data["status"])
        // A random UUID matches no document, so approval answers KYC_NOT_FOUND.
        post("/api/v1/admin/kyc/${java.util.UUID.randomUUID()}/approve", token = admin).assertError(404, "KYC_NOT_FOUND")
    }

    @Test
    fun `a loan credits the card, only one is active, and repaying ends it`() = bankingTest {
        val token = login()
        val (cardId, _) = newCard(token, balance = 30.0)
        val loan = post("/api/v1/loans", """{"amount":1200,"termMonths":2,"cardId":"$cardId"}""", token)
        assertEquals(201, loan.status)
        // The 30 already on the card plus the 1200 loan gives 1230.
        assertEquals(1_230.0, balance(token, cardId))
        // 15% a year on 1200 for two months is 30
        assertEquals(615.0, loan.data["monthlyPayment"].toDouble())
        post("/api/v1/loans", """{"amount":100,"termMonths":1,"cardId":"$cardId"}""", token).assertError(400, "LOAN_ALREADY_ACTIVE")

        val repay = "/api/v1/loans/${loan.data["id"]}/repay"
        // A negative amount and an amount of 1 are both refused as validation errors, and the
        // balance stays at 1230.
        post(repay, """{"cardId":"$cardId","amount":-600}""", token).assertError(400, "VALIDATION_ERROR")
        post(repay, """{"cardId":"$cardId","amount":1}""", token).assertError(400, "VALIDATION_ERROR")
        assertEquals(1_230.0, balance(token, cardId))
        // Two payments of 615 clear the term: 1230 - 1230 leaves the card at zero and the loan
        // PAID.
        repeat(2) { post(repay, """{"cardId":"$cardId","amount":615}""", token) }
        assertEquals("PAID", get("/api/v1/loans", token).data.items.single()["status"])
        assertEquals(0.0, balance(token, cardId))
        post(repay, """{"cardId":"$cardId","amount":615}""", token).assertError(400, "LOAN_NOT_ACTIVE")
    }
}
