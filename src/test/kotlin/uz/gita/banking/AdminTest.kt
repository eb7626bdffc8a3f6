/*
 * End-to-end checks of the admin API: user search and blocking, card creation, listing and top-up,
 * loan and transaction filters, and refusal of non-admin callers. Each test starts the app through
 * bankingTest, gets an admin token and signs in a new user.
 */
package uz.gita.banking

import io.ktor.http.HttpMethod
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class AdminTest {
    @Test
    fun `users are searched, and a blocked user's token is refused until unblocked`() = bankingTest {
        val admin = adminToken()
        val phone = randomPhone()
        val token = login(phone)
        // Searching by the phone without its leading plus must find exactly that one user.
        val found = get("/api/v1/admin/users?search=${phone.drop(1)}", admin).data.items
        assertEquals(listOf(phone), found.map { it["phone"] })

        post("/api/v1/admin/users/${found[0]["id"]}/block", token = admin)
        get("/api/v1/users/me", token).assertError(403, "USER_INACTIVE")
        post("/api/v1/admin/users/${found[0]["id"]}/unblock", token = admin)
        assertEquals(200, get("/api/v1/users/me", token).status)
    }

    @Test
    fun `cards are created, listed by owner or unowned, and topped up`() = bankingTest {
        val admin = adminToken()
        val token = login()
        val (owned, _) = newCard(token)
        // Made with no owner, so it shows only in the unowned list.
        val created = post("/api/v1/admin/cards", """{"cardType":"VISA","currency":"USD"}""", admin)
        assertEquals(201, created.status)
        val unownedId = created.data["id"]

        assertEquals(listOf(owned), get("/api/v1/admin/cards?userId=${userId(token)}", admin).data.items.map { it["id"] })
        // pageSize 100 keeps the new card on the first page despite cards left by other tests.
        val unowned = get("/api/v1/admin/cards?unowned=true&pageSize=100", admin).data.items
        assertTrue(unowned.any { it["id"] == unownedId } && unowned.none { it["id"] == owned })

        val topped = call(HttpMethod.Patch, "/api/v1/admin/cards/$unownedId/balance", admin, """{"amount":250.5}""")
        assertEquals(250.5, topped.data["balance"].toDouble())
        // Ten top-ups of 10 run at once. The next check expects 250.5 + 100 = 350.5, so no
        // concurrent update may be lost.
        coroutineScope { repeat(10) { launch { call(HttpMethod.Patch, "/api/v1/admin/cards/$unownedId/balance", admin, """{"amount":10}""") } } }
        assertEquals(350.5, get("/api/v1/admin/cards?unowned=true&pageSize=100", admin).data.items.single { it["id"] == unownedId }["balance"].toDouble())
    }

    @Test
    fun `loans and transactions by type and status are listed`() = bankingTest {
        val admin = adminToken()
        val token = login()
        val (cardId, _) = newCard(token)
        val loanId = post("/api/v1/loans", """{"amount":500,"termMonths":1,"cardId":"$cardId"}""", token).data["id"]
        assertTrue(get("/api/v1/admin/loans?pageSize=100", admin).data.items.any { it["id"] == loanId })

        // The loan above must have written a successful LOAN_DISBURSEMENT to the chosen card.
        val disbursements = get("/api/v1/admin/transactions?type=LOAN_DISBURSEMENT&status=SUCCESS&pageSize=100", admin).data.items
        assertTrue(disbursements.any { it["toCardId"] == cardId })
        assertTrue(disbursements.all { it["type"] == "LOAN_DISBURSEMENT" && it["status"] == "SUCCESS" })
        // Expects the database to hold no FAILED transactions at all.
        assertEquals(0, get("/api/v1/admin/transactions?status=FAILED", admin).data.items.size)
    }

    @Test
    fun `admin routes refuse a user's token and a missing one`() = bankingTest {
        get("/api/v1/admin/users", login()).assertError(403, "FORBIDDEN")
        get("/api/v1/admin/users").assertError(401, "UNAUTHORIZED")
    }
}
