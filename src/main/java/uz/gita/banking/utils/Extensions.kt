package uz.gita.banking.utils

import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import java.util.UUID

/** Extracts the authenticated user's UUID from the JWT principal payload. */
fun ApplicationCall.getUserId(): UUID {
    // This throws outside JWT-authenticated routes. A missing or malformed userId claim also
    // throws below.
    val principal = principal<JWTPrincipal>()!!
    return UUID.fromString(principal.payload.getClaim("userId").asString())
}

/** The authenticated user's UUID, the same as [getUserId]. */
@get:JvmName("userIdOf")
val ApplicationCall.userId: UUID
    get() = getUserId()
