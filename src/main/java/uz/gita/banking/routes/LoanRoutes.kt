/*
 * Registers the loan endpoints under /api/v1/loans, all behind the auth-jwt authentication
 * provider, passing the caller's user id to LoanService and wrapping each result with success.
 */
package uz.gita.banking.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.authenticate
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.UUID
import uz.gita.banking.models.requests.LoanApplicationRequest
import uz.gita.banking.models.responses.success
import uz.gita.banking.services.LoanService
import uz.gita.banking.utils.userId

fun Route.loanRoutes(loanService: LoanService) {
    authenticate("auth-jwt") {
        route("/api/v1/loans") {
            get {
                val userId = call.userId
                val loans = loanService.getLoans(userId)
                call.respond(HttpStatusCode.OK, success(loans))
            }
            post {
                val userId = call.userId
                val req = call.receive<LoanApplicationRequest>()
                // cardId arrives as a string; a malformed value makes UUID.fromString throw
                // IllegalArgumentException before the loan service is called.
                val loan = loanService.applyForLoan(userId, req.amount, req.termMonths, UUID.fromString(req.cardId))
                // A successful application answers 201 Created rather than the 200 used for
                // listing.
                call.respond(HttpStatusCode.Created, success(loan))
            }
            post("/{id}/repay", RepayLoanHandler(loanService))
        }
    }
}
