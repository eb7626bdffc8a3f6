/*
 * Answers an admin request with 200 and whatever KycService.getPending returns, wrapped by the
 * success helper; nothing is read from the request itself.
 */
package uz.gita.banking.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import uz.gita.banking.models.responses.success
import uz.gita.banking.services.KycService

// Returns the pending KYC submissions.
internal class AdminPendingKycHandler(
    private val kycService: KycService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val pending = kycService.getPending()
        call.respond(HttpStatusCode.OK, success(pending))
    }
}
