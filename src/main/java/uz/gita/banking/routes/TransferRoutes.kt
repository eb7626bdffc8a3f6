/*
 * Registers the transfer HTTP endpoints: a public card lookup, and JWT-protected routes that start
 * a transfer and confirm it by PIN or OTP. Each handler reads its input, passes it to
 * TransferService and answers 200 with the result wrapped by success.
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
import java.util.UUID
import uz.gita.banking.models.requests.TransferConfirmPinRequest
import uz.gita.banking.models.requests.TransferRequest
import uz.gita.banking.models.responses.success
import uz.gita.banking.services.TransferService
import uz.gita.banking.utils.AppException
import uz.gita.banking.utils.getUserId

fun Route.transferRoutes(transferService: TransferService) {

    get("/api/v1/transfers/check-card") {
        // This route sits outside authenticate, so no token is needed; a missing cardNumber throws
        // AppException with status 422.
        val cardNumber = call.request.queryParameters["cardNumber"]
            ?: throw AppException("VALIDATION_ERROR", "cardNumber query parameter is required", 422)
        val result = transferService.checkCard(cardNumber)
        call.respond(HttpStatusCode.OK, success(result))
    }

    authenticate("auth-jwt") {
        route("/api/v1/transfers") {
            post {
                val userId = call.getUserId()
                val req = call.receive<TransferRequest>()
                // UUID.fromString throws IllegalArgumentException if fromCardId is malformed,
                // before the service is called.
                val fromCardId = UUID.fromString(req.fromCardId)
                val result = transferService.transfer(userId, fromCardId, req.toCardNumber, req.amount, req.description)
                call.respond(HttpStatusCode.OK, success(result))
            }

            post("/confirm-pin") {
                // Only confirmToken and pin identify the transfer here; the user id is not read.
                val req = call.receive<TransferConfirmPinRequest>()
                val result = transferService.confirmPin(req.confirmToken, req.pin)
                call.respond(HttpStatusCode.OK, success(result))
            }

            // The OTP step is handled by a separate handler built with the same service.
            post("/confirm-otp", ConfirmTransferOtpHandler(transferService))
        }
    }
}
