/*
 * Admin handler that reads a card-creation body, asks AdminService to create the card and answers
 * 201 Created with the card wrapped by success().
 */
package uz.gita.banking.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import uz.gita.banking.models.requests.AdminCreateCardRequest
import uz.gita.banking.models.responses.success
import uz.gita.banking.services.AdminService

/**
 * `POST` — yangi karta yaratish (`cardType`, `currency`, ixtiyoriy `userId`).
 */
class AdminCreateCardHandler(
    private val adminService: AdminService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val req = context.call.receive<AdminCreateCardRequest>()

        // userId may be null, since the endpoint marks it as optional, and is passed on unchanged.
        val card = adminService.createCard(req.cardType, req.currency, req.userId)

        context.call.respond(HttpStatusCode.Created, card.success())
    }
}
