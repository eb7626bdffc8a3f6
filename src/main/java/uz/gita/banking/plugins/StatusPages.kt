/*
 * Maps failures and bare status codes to the ApiResponse error envelope with success false.
 * StatusPages picks the handler whose exception type is closest to the thrown one. AppException
 * and the two validation types therefore get their own codes. Throwable only catches the rest,
 * which is logged and answered as 500.
 */
package uz.gita.banking.plugins

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.respond
import uz.gita.banking.models.responses.ApiError
import uz.gita.banking.models.responses.ApiResponse
import uz.gita.banking.utils.AppException

fun Application.configureStatusPages() {
    install(StatusPages) {
        // Status and code come from the exception; the message falls back to the code when null.
        exception<AppException> { call, cause ->
            call.respond(
                HttpStatusCode.fromValue(cause.httpStatus),
                ApiResponse<Nothing>(success = false, error = ApiError(cause.code, cause.message ?: cause.code))
            )
        }
        // An unreadable body, a missing field or a malformed UUID
        val validationError: suspend (ApplicationCall, Throwable) -> Unit = { call, cause ->
            call.respond(
                HttpStatusCode.BadRequest,
                ApiResponse<Nothing>(success = false, error = ApiError("VALIDATION_ERROR", cause.message ?: "Invalid request"))
            )
        }
        exception<BadRequestException>(validationError)
        exception<IllegalArgumentException>(validationError)
        exception<Throwable> { call, cause ->
            call.application.environment.log.error("Unhandled error", cause)
            call.respond(
                HttpStatusCode.InternalServerError,
                ApiResponse<Nothing>(success = false, error = ApiError("INTERNAL_ERROR", "Internal server error"))
            )
        }
        // Replaces a bare 404, such as an unknown route, with the envelope.
        status(HttpStatusCode.NotFound) { status ->
            call.respond(status, ApiResponse<Nothing>(success = false, error = ApiError("NOT_FOUND", "Not found")))
        }
        // Created once and reused for every 429 response.
        val tooManyRequests = TooManyRequestsHandler()
        status(HttpStatusCode.TooManyRequests) { status -> tooManyRequests(call, status) }
    }
}
