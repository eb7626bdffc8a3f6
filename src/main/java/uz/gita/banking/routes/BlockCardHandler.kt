/*
 * Blocks one of the calling user's cards by reading the caller and the card id from the call,
 * passing both to the card service, then answering 200.
 */
package uz.gita.banking.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import uz.gita.banking.models.responses.success
import uz.gita.banking.services.CardService
import uz.gita.banking.utils.userId

/**
 * POST handler: blocks a card of the calling user.
 */
internal class BlockCardHandler(
    private val cardService: CardService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val userId = call.userId
            // A missing id fails at the not-null assertion, and a malformed one fails in
            // UUID.fromString, both before the service is called.
            val cardId = UUID.fromString(call.parameters["id"]!!)
            cardService.blockCard(userId, cardId)
            call.respond(HttpStatusCode.OK, success(mapOf("message" to "Card blocked")))
        }
    }
}
