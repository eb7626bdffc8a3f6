/*
 * Registers two JWT providers, auth-jwt and auth-admin. Both run JwtService.verifier and then load
 * the token's user from the database on every request. A refused token ends in the challenge,
 * which throws an AppException instead of responding. A reason found during validation reaches the
 * challenge through the AuthFailure call attribute, so the caller sees why the token was refused.
 */
package uz.gita.banking.plugins

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.auth.jwt.JWTCredential
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.jwt.jwt
import io.ktor.util.AttributeKey
import java.util.UUID
import org.koin.ktor.ext.inject
import uz.gita.banking.repository.UserRepository
import uz.gita.banking.security.JwtService
import uz.gita.banking.utils.AppException

// Why a verified token was refused; the challenge answers it, else UNAUTHORIZED
private val AuthFailure = AttributeKey<AppException>("AuthFailure")

fun Application.configureSecurity() {
    val jwtService by inject<JwtService>()
    val userRepository by inject<UserRepository>()

    // A token is good while its user exists; one that an admin blocked is refused
    fun ApplicationCall.principalOf(credential: JWTCredential, adminOnly: Boolean): JWTPrincipal? {
        // A missing userId claim, or one that is not a UUID, gives null, which ends as
        // UNAUTHORIZED.
        val userId = credential.payload.getClaim("userId").asString()
            ?.let { runCatching { UUID.fromString(it) }.getOrNull() } ?: return null
        val user = userRepository.findById(userId) ?: return null
        // Blocking is checked before the role, so a blocked admin gets USER_INACTIVE. Only
        // auth-admin looks at the role claim.
        val failure = when {
            !user.isActive -> AppException("USER_INACTIVE", "User is blocked", 403)
            adminOnly && credential.payload.getClaim("role").asString() != "ADMIN" ->
                AppException("FORBIDDEN", "Admin access required", 403)
            else -> return JWTPrincipal(credential.payload)
        }
        // Only the two 403 cases are recorded; an unknown user falls through to the default 401.
        attributes.put(AuthFailure, failure)
        return null
    }

    authentication {
        // Both names get the same setup, and adminOnly alone tells them apart.
        for ((name, adminOnly) in listOf("auth-jwt" to false, "auth-admin" to true)) {
            jwt(name) {
                verifier(jwtService.verifier)
                validate { credential -> principalOf(credential, adminOnly) }
                challenge { _, _ ->
                    throw call.attributes.getOrNull(AuthFailure)
                        ?: AppException("UNAUTHORIZED", "Missing or invalid token", 401)
                }
            }
        }
    }
}
