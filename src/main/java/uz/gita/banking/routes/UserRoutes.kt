/*
 * Serves the signed-in user's profile and transaction history under /api/v1/users/me, all behind
 * auth-jwt. History is paged in the route: query parameters become a limit and an offset for
 * TransactionRepository.findByUser. Each row is labelled with the card it concerns for this user,
 * and the list is wrapped with PaginationMeta.
 */
package uz.gita.banking.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.authenticate
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.util.UUID
import uz.gita.banking.models.requests.UpdateProfileRequest
import uz.gita.banking.models.responses.ApiResponse
import uz.gita.banking.models.responses.PaginationMeta
import uz.gita.banking.models.responses.TransactionResponse
import uz.gita.banking.models.responses.success
import uz.gita.banking.repository.TransactionRepository
import uz.gita.banking.services.UserService
import uz.gita.banking.utils.userId

fun Route.userRoutes(userService: UserService, txRepo: TransactionRepository) {
    authenticate("auth-jwt") {
        route("/api/v1/users/me") {
            get {
                call.respond(HttpStatusCode.OK, success(userService.getProfile(call.userId)))
            }

            put {
                val req = call.receive<UpdateProfileRequest>()
                call.respond(HttpStatusCode.OK, success(userService.updateProfile(call.userId, req)))
            }

            // ?cardId=&type=&page=&pageSize=
            get("/transactions") {
                // Values that are missing, non-numeric or below one fall back to page 1.
                val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                // Clamped to 1..100 with a default of 20: pageSize=500 gives 100, pageSize=0 gives
                // 1, and pageSize=abc gives 20.
                val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
                // A value that is not a UUID makes UUID.fromString throw IllegalArgumentException.
                val cardId = call.request.queryParameters["cardId"]?.let { UUID.fromString(it) }
                val type = call.request.queryParameters["type"]

                // The offset is (page - 1) * pageSize, so page 3 at 20 per page skips 40 rows.
                val (txs, total) = txRepo.findByUser(call.userId, cardId, type, pageSize, ((page - 1) * pageSize).toLong())
                // Loaded once per request, so the labelling below checks set membership instead of
                // querying for each row.
                val userCardIds = userService.cardIds(call.userId)
                // With a cardId filter, every row is labelled with that card. Otherwise the
                // sending card is used if it is the user's, then the receiving one, and a row that
                // touches none of the user's cards gets null. A transfer between two of the user's
                // own cards is therefore labelled with its source card.
                val items = txs.map { t ->
                    TransactionResponse(
                        id          = t.id.toString(),
                        type        = t.type,
                        amount      = t.amount.toDouble(),
                        currency    = t.currency,
                        description = t.description,
                        status      = t.status,
                        cardId      = (cardId ?: listOfNotNull(t.fromCardId, t.toCardId).firstOrNull { it in userCardIds })?.toString(),
                        createdAt   = t.createdAt.toString(),
                    )
                }
                // totalPages rounds up: 45 rows at 20 per page give 3, and 0 rows give 0.
                val meta = PaginationMeta(page, pageSize, total, Math.ceil(total.toDouble() / pageSize).toInt())
                // Built directly instead of through success, because success sets no meta.
                call.respond(HttpStatusCode.OK, ApiResponse(success = true, data = items, meta = meta))
            }
        }
    }
}
