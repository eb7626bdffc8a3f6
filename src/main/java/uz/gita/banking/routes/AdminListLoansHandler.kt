/*
 * Handles an admin request for one page of loans: clamps the paging values from the query, fetches
 * that page from AdminService and answers 200 with the loans and paging meta.
 */
package uz.gita.banking.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import uz.gita.banking.models.responses.ApiResponse
import uz.gita.banking.services.AdminService

// Lists loans page by page for admins.
internal class AdminListLoansHandler(
    private val adminService: AdminService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        // An absent or non-numeric size falls back to 20; 500 clamps to 100 and 0 to 1.
        val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val (loans, meta) = adminService.listLoans(page, pageSize)
        call.respond(HttpStatusCode.OK, ApiResponse(success = true, data = loans, meta = meta))
    }
}
