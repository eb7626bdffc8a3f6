package uz.gita.banking.plugins

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import uz.gita.banking.models.responses.ApiError
import uz.gita.banking.models.responses.ApiResponse

/**
 * Status page handler that sends a 429 Too Many Requests response in the standardized API envelope format.
 */
internal class TooManyRequestsHandler : suspend (ApplicationCall, HttpStatusCode) -> Unit {
    /**
     * status is ignored. The reply is always 429 with RATE_LIMIT_EXCEEDED, which AuthTest checks
     * on send-otp.
     */
    override suspend fun invoke(call: ApplicationCall, status: HttpStatusCode) {
        call.respond(
            HttpStatusCode.TooManyRequests,
            ApiResponse<Nothing>(
                success = false,
                error = ApiError(
                    "RATE_LIMIT_EXCEEDED",
                    "Too many requests"
                )
            )
        )
    }
}
