/*
 * Registers the payment endpoints under /api/v1/payments: a public GET that lists providers,
 * optionally filtered by category, and a JWT-protected POST that passes the caller's user id and
 * request body to PaymentService.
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
import uz.gita.banking.models.requests.PaymentRequest
import uz.gita.banking.models.responses.success
import uz.gita.banking.services.PaymentService
import uz.gita.banking.utils.getUserId

fun Route.paymentRoutes(
    paymentService: PaymentService
) {
    route("/api/v1/payments") {

        // public
        get("/providers") {
            // Without a category query parameter this is null, and null is passed straight to
            // getProviders.
            val category = call.request.queryParameters["category"]
            val providers = paymentService.getProviders(category)
            call.respond(HttpStatusCode.OK, success(providers))
        }

        // Only the routes nested here require the auth-jwt provider, so the provider list stays
        // reachable without a token.
        authenticate("auth-jwt") {
            post {
                val userId = call.getUserId()
                val req = call.receive<PaymentRequest>()
                // A malformed providerId or cardId makes UUID.fromString throw before makePayment
                // is called, and the success reply below is sent only if makePayment returns
                // normally.
                paymentService.makePayment(userId, UUID.fromString(req.providerId), UUID.fromString(req.cardId), req.amount, req.account)
                call.respond(HttpStatusCode.OK, success(mapOf("message" to "Payment successful")))
            }
        }
    }
}
