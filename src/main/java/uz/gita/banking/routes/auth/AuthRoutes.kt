/*
 * Maps the /api/v1/auth endpoints onto AuthService. Each handler decodes its JSON body, makes one
 * service call and wraps the result with success. Only send-otp is rate limited, through the
 * OTP_RATE_LIMIT that configurePlugins sets up. Only setting a PIN needs an access token; refresh
 * and logout name the session by the refresh token in the body.
 */
package uz.gita.banking.routes.auth

import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.authenticate
import io.ktor.server.plugins.ratelimit.rateLimit
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import uz.gita.banking.models.requests.AdminLoginRequest
import uz.gita.banking.models.requests.RefreshTokenRequest
import uz.gita.banking.models.requests.SendOtpRequest
import uz.gita.banking.models.requests.SetPinRequest
import uz.gita.banking.models.requests.VerifyOtpRequest
import uz.gita.banking.models.responses.SendOtpResponse
import uz.gita.banking.models.responses.success
import uz.gita.banking.plugins.OTP_RATE_LIMIT
import uz.gita.banking.services.AuthService
import uz.gita.banking.utils.userId

fun Route.authRoutes(authService: AuthService) {
    route("/api/v1/auth") {
        // Requests over the per-host limit are refused before the body is read or sendOtp runs.
        rateLimit(OTP_RATE_LIMIT) {
            post("/send-otp") {
                val req = call.receive<SendOtpRequest>()
                val code = authService.sendOtp(req.phone)
                // Whatever sendOtp returns is placed in the answer next to the message.
                call.respond(HttpStatusCode.OK, success(SendOtpResponse("OTP sent", code)))
            }
        }

        post("/verify-otp") {
            val req = call.receive<VerifyOtpRequest>()
            call.respond(HttpStatusCode.OK, success(authService.verifyOtp(req.phone, req.otp)))
        }

        post("/refresh") {
            val req = call.receive<RefreshTokenRequest>()
            call.respond(HttpStatusCode.OK, success(authService.refreshToken(req.refreshToken)))
        }

        // Needs no access token, so a client whose access token has expired can still log out.
        post("/logout") {
            val req = call.receive<RefreshTokenRequest>()
            authService.logout(req.refreshToken)
            call.respond(HttpStatusCode.OK, success(mapOf("message" to "Logged out")))
        }

        post("/admin/login") {
            val req = call.receive<AdminLoginRequest>()
            call.respond(HttpStatusCode.OK, success(authService.adminLogin(req.secretKey)))
        }

        // Behind auth-jwt, so a refresh token or a blocked user is refused before setPin runs.
        authenticate("auth-jwt") {
            post("/pin") {
                val req = call.receive<SetPinRequest>()
                authService.setPin(call.userId, req.pin)
                call.respond(HttpStatusCode.OK, success(mapOf("message" to "PIN set")))
            }
        }
    }
}
