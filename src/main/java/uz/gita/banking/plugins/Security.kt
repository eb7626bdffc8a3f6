package uz.gita.banking.plugins

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.auth.authentication
import io.ktor.server.auth.jwt.JWTCredential
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.jwt.jwt
import io.ktor.server.response.respond
import java.util.UUID
import org.koin.ktor.ext.inject
import uz.gita.banking.models.responses.ApiError
import uz.gita.banking.models.responses.ApiResponse
import uz.gita.banking.repository.UserRepository
import uz.gita.banking.security.JwtService
import uz.gita.banking.utils.AppException

fun Application.configureSecurity() {
    val jwtService by inject<JwtService>()
    val userRepository by inject<UserRepository>()

    // A token is good while its user exists; one that an admin blocked is refused
    fun principalOf(credential: JWTCredential): JWTPrincipal? {
        val userId = credential.payload.getClaim("userId").asString()?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            ?: return null
        val user = userRepository.findById(userId) ?: return null
        if (!user.isActive) throw AppException("USER_INACTIVE", "User is blocked", 403)
        return JWTPrincipal(credential.payload)
    }

    val unauthorized = ApiResponse<Nothing>(success = false, error = ApiError("UNAUTHORIZED", "Missing or invalid token"))

    authentication {
        jwt("auth-jwt") {
            verifier(jwtService.verifier)
            validate { credential -> principalOf(credential) }
            challenge { _, _ -> call.respond(HttpStatusCode.Unauthorized, unauthorized) }
        }
        jwt("auth-admin") {
            verifier(jwtService.verifier)
            validate { credential ->
                principalOf(credential)?.also {
                    if (it.payload.getClaim("role").asString() != "ADMIN")
                        throw AppException("FORBIDDEN", "Admin access required", 403)
                }
            }
            challenge { _, _ -> call.respond(HttpStatusCode.Unauthorized, unauthorized) }
        }
    }
}
