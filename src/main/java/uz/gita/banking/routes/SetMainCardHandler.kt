/*
 * Marks one card as the calling user's main card by passing the caller and the parsed card id to
 * setMainCard, then confirming with 200.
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
 * POST handler: sets a card as the calling user's main card.
 */
internal class SetMainCardHandler(
    private val cardService: CardService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val userId = call.userId
            // A missing path id fails at the not-null assertion, and a malformed one fails in
            // UUID.fromString, so setMainCard never sees a bad id.
            val cardId = UUID.fromString(call.parameters["id"]!!)
            cardService.setMainCard(userId, cardId)
            // The reply is reached only if setMainCard returns normally.
            call.respond(HttpStatusCode.OK, success(mapOf("message" to "Main card updated")))
        }
    }
}
