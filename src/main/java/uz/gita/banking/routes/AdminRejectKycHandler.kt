package uz.gita.banking.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import uz.gita.banking.models.requests.KycRejectRequest
import uz.gita.banking.models.responses.success
import uz.gita.banking.services.KycService

// Rejects the KYC record whose id is given in the "id" path parameter, using the reason from the request body.
internal class AdminRejectKycHandler(
    private val kycService: KycService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The id is parsed before the body is read, so a malformed id answers 400 even with a
            // valid body.
            val kycId = UUID.fromString(call.parameters["id"]!!)

            val req = call.receive<KycRejectRequest>()
            kycService.reject(kycId, req.reason)
            call.respond(HttpStatusCode.OK, success(mapOf("message" to "KYC rejected")))
        }
    }
}
