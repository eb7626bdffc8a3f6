package uz.gita.banking.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import uz.gita.banking.models.requests.TransferConfirmOtpRequest
import uz.gita.banking.models.responses.success
import uz.gita.banking.services.TransferService

/**
 * POST handler: confirms a pending transfer with the OTP sent to the phone of the user who started it.
 */
internal class ConfirmTransferOtpHandler(
    private val transferService: TransferService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<TransferConfirmOtpRequest>()
            // The caller's identity is not read here. The confirm token and OTP alone select the
            // transfer.
            val result = transferService.confirmOtp(req.confirmToken, req.otp)
            call.respond(HttpStatusCode.OK, success(result))
        }
    }
}
