/*
 * Admin handler that turns query parameters into paging and filters, then returns one page of
 * cards with its pagination meta.
 */
package uz.gita.banking.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import uz.gita.banking.models.responses.ApiResponse
import uz.gita.banking.services.AdminService

/**
 * Sahifalangan kartalar ro'yxati (pagination envelope [ApiResponse.meta] orqali qaytariladi).
 * `?userId=` — shu ega kartalari; `?unowned=true` — egasiz kartalar.
 */
class AdminListCardsHandler(
    private val adminService: AdminService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // A missing or non-numeric page gives 1, and values below 1, such as 0 or -3, become 1.
        val page = context.call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        // Defaults to 20 and is clamped to 1..100, so 500 becomes 100.
        val pageSize = context.call.request.queryParameters["pageSize"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        // A value that is not a UUID makes fromString throw.
        val userId = context.call.request.queryParameters["userId"]?.let { UUID.fromString(it) }
        // Only exactly "true" or "false" parse, so anything else, such as "yes", means false.
        val unowned = context.call.request.queryParameters["unowned"]?.toBooleanStrictOrNull() ?: false

        val (cards, meta) = adminService.listCards(page, pageSize, userId, unowned)
        context.call.respond(HttpStatusCode.OK, ApiResponse(success = true, data = cards, meta = meta))
    }
}
