/*
 * Exposes the KYC endpoints on one path, both behind the auth-jwt authenticator: GET reads the
 * caller's current KYC status, and POST submits passport data and a selfie. Each handler wraps the
 * service's result with success and answers 200 OK.
 */
package uz.gita.banking.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.authenticate
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import uz.gita.banking.models.requests.KycSubmitRequest
import uz.gita.banking.models.responses.success
import uz.gita.banking.services.KycService
import uz.gita.banking.utils.userId

fun Route.kycRoutes(kycService: KycService) {
    // Both handlers sit inside this block, so a request without a valid auth-jwt login never
    // reaches the service.
    authenticate("auth-jwt") {

        // ═══════════════════════════════════════════════════════
        // GET /api/v1/kyc — joriy holatni ko'rish
        // ═══════════════════════════════════════════════════════
        route("/api/v1/kyc") {

            get {
                val userId = call.userId
                val status = kycService.getStatus(userId)
                call.respond(HttpStatusCode.OK, success(status))
            }

            // ═══════════════════════════════════════════════════════
            // POST /api/v1/kyc — KYC so'rovi yuborish
            // ═══════════════════════════════════════════════════════
            post {
                val userId = call.userId
                // Ktor's receive throws if the body cannot be converted to KycSubmitRequest, so
                // submit is never called with malformed input.
                val req    = call.receive<KycSubmitRequest>()
                // The four request fields pass through unchanged, and the status that submit
                // returns becomes the response body.
                val status = kycService.submit(
                    userId            = userId,
                    passportSeries    = req.passportSeries,
                    passportNumber    = req.passportNumber,
                    birthDate         = req.birthDate,
                    selfieBase64      = req.selfieBase64
                )
                call.respond(HttpStatusCode.OK, success(status))
            }
        }
    }
}
