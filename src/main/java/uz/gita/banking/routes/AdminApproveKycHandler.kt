/*
 * Handles an admin KYC approval by parsing the path id, passing it to KycService, then answering
 * 200 with a success-wrapped message.
 */
package uz.gita.banking.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import uz.gita.banking.models.responses.success
import uz.gita.banking.services.KycService

// Approves the KYC record whose id is given in the "id" path parameter.
internal class AdminApproveKycHandler(
    private val kycService: KycService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing "id" or a malformed UUID throws here, so approve is never called.
            val kycId = UUID.fromString(call.parameters["id"]!!)
            kycService.approve(kycId)
            // Reached only if approve returns without throwing.
            call.respond(HttpStatusCode.OK, success(mapOf("message" to "KYC approved")))
        }
    }
}
