/*
 * Admin handler that reads a card id from the path and an amount from the body, then answers 200
 * OK with the card that AdminService.topUpBalance returns.
 */
package uz.gita.banking.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import uz.gita.banking.models.requests.AdminTopUpRequest
import uz.gita.banking.models.responses.success
import uz.gita.banking.services.AdminService

/**
 * `PATCH` — `{id}` kartaga balans yozish.
 */
class AdminTopUpBalanceHandler(
    private val adminService: AdminService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // A missing id fails the !! check, and a non-UUID id makes fromString throw, both before
        // the body is read.
        val cardId = UUID.fromString(context.call.parameters["id"]!!)
        val req = context.call.receive<AdminTopUpRequest>()

        val card = adminService.topUpBalance(cardId, req.amount)

        context.call.respond(HttpStatusCode.OK, card.success())
    }
}
