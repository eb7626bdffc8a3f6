package uz.gita.banking.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import uz.gita.banking.models.requests.LoanRepayRequest
import uz.gita.banking.models.responses.success
import uz.gita.banking.services.LoanService
import uz.gita.banking.utils.getUserId

/**
 * Records a repayment of the loan given by the "id" path parameter for the calling user.
 */
internal class RepayLoanHandler(
    private val loanService: LoanService
) : suspend (RoutingContext) -> Unit {

    /**
     * Being a suspend function type, an instance can be passed directly as a route body; steps run
     * in order, each awaiting the previous.
     */
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val userId = call.getUserId()
            // A missing "id" parameter throws at the non-null assertion, and a malformed UUID
            // string makes fromString throw, before the body is read.
            val loanId = UUID.fromString(call.parameters["id"]!!)
            val req = call.receive<LoanRepayRequest>()
            loanService.repayLoan(userId, loanId, UUID.fromString(req.cardId), req.amount)
            // Reached only if repayLoan returns without throwing.
            call.respond(HttpStatusCode.OK, success(mapOf("message" to "Repayment recorded")))
        }
    }
}
