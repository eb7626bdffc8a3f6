/*
 * Registers the card endpoints under /api/v1/cards inside the auth-jwt authentication block, so
 * every handler runs only for requests that pass that provider. Each inline handler takes the
 * caller's id from the call, delegates to CardService, and wraps the result with success before
 * responding. Delete, block and set-main hand off to separate handler objects built from the same
 * service.
 */
package uz.gita.banking.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.authenticate
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.UUID
import uz.gita.banking.models.requests.AttachCardRequest
import uz.gita.banking.models.responses.success
import uz.gita.banking.services.CardService
import uz.gita.banking.utils.getUserId

fun Route.cardRoutes(cardService: CardService) {
    authenticate("auth-jwt") {
        route("/api/v1/cards") {
            get {
                val userId = call.getUserId()
                val cards = cardService.getCards(userId)
                call.respond(HttpStatusCode.OK, success(cards))
            }

            get("/{id}") {
                val userId = call.getUserId()
                // A path segment that is not a valid UUID makes UUID.fromString throw
                // IllegalArgumentException, so no response is sent from this handler.
                val cardId = UUID.fromString(call.parameters["id"]!!)
                val card = cardService.getCard(userId, cardId)
                call.respond(HttpStatusCode.OK, success(card))
            }

            post("/attach") {
                val userId = call.getUserId()
                val req = call.receive<AttachCardRequest>()
                val card = cardService.attachCard(userId, req.cardNumber)
                // Attaching answers 201 Created, while both reads answer 200 OK.
                call.respond(HttpStatusCode.Created, success(card))
            }

            delete("/{id}", RemoveCardHandler(cardService))

            post("/{id}/block", BlockCardHandler(cardService))

            post("/{id}/main", SetMainCardHandler(cardService))
        }
    }
}
