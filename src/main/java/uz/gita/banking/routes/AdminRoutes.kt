/*
 * Registers the admin HTTP API under /api/v1/admin, with every route wrapped in the "auth-admin"
 * authentication block. The user routes are inline lambdas that read query or path values, call
 * AdminService and wrap the result in an ApiResponse. The card, loan, transaction and KYC routes
 * are bound to handler objects built from AdminService or KycService. Those handlers are created
 * once, when this function builds the routing tree, and every request to their route uses the same
 * instance.
 */
package uz.gita.banking.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.authenticate
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.UUID
import uz.gita.banking.models.responses.success
import uz.gita.banking.models.responses.ApiResponse
import uz.gita.banking.services.AdminService
import uz.gita.banking.services.KycService

fun Route.adminRoutes(
    adminService: AdminService,
    kycService: KycService
) {
    // A request reaches any nested route only after passing the authentication provider registered
    // under the name "auth-admin".
    authenticate("auth-admin") {
        route("/api/v1/admin") {
            // Users
            route("/users") {
                get {
                    // Missing or non-numeric values fall back to page 1, and numbers below 1 are
                    // raised to 1, so "0" or "-3" both become 1.
                    val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                    // The page size is clamped to the range 1 to 100, so "500" becomes 100 and "0"
                    // becomes 1, with a default of 20.
                    val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
                    val search = call.request.queryParameters["search"]

                    // The service result is destructured into the user list, sent as data, and the
                    // paging metadata, sent as meta.
                    val (users, meta) = adminService.listUsers(search, page, pageSize)
                    call.respond(HttpStatusCode.OK, ApiResponse(success = true, data = users, meta = meta))
                }

                post("/{id}/block") {
                    // The route pattern always supplies id, so the !! cannot fail here, but a
                    // malformed UUID string makes fromString throw IllegalArgumentException.
                    val userId = UUID.fromString(call.parameters["id"]!!)
                    adminService.blockUser(userId)
                    call.respond(HttpStatusCode.OK, success(mapOf("message" to "User blocked")))
                }

                post("/{id}/unblock") {
                    val userId = UUID.fromString(call.parameters["id"]!!)
                    adminService.unblockUser(userId)
                    call.respond(HttpStatusCode.OK, success(mapOf("message" to "User unblocked")))
                }
            }

            // Cards
            route("/cards") {
                get(AdminListCardsHandler(adminService))

                // Each handler argument is evaluated once, while the routes are being set up, not
                // on each request.
                post(AdminCreateCardHandler(adminService))

                patch("/{id}/balance", AdminTopUpBalanceHandler(adminService))
            }

            // Loans
            get("/loans", AdminListLoansHandler(adminService))

            // Transactions
            get("/transactions", AdminListTransactionsHandler(adminService))

            // KYC
            route("/kyc") {
                get("/pending", AdminPendingKycHandler(kycService))

                post("/{id}/approve", AdminApproveKycHandler(kycService))

                post("/{id}/reject", AdminRejectKycHandler(kycService))
            }
        }
    }
}
