/*
 * Signs and checks the app's JWTs with one HMAC-SHA256 key from JwtConfig. Access and refresh
 * tokens share the issuer, audience, userId and role claims and differ only in the type claim and
 * their lifetime. The verifier that configureSecurity uses admits only the access type, and the
 * verifier also rejects expired tokens.
 */
package uz.gita.banking.security

import com.auth0.jwt.JWT
import com.auth0.jwt.JWTVerifier
import com.auth0.jwt.algorithms.Algorithm
import java.util.Date
import java.util.UUID
import uz.gita.banking.config.JwtConfig

class JwtService(private val config: JwtConfig) {
    /**
     * The same key both signs and verifies, so changing config.secret makes every token already
     * issued fail verification.
     */
    private val algorithm = Algorithm.HMAC256(config.secret)

    /** Accepts access tokens only: a refresh token is never a bearer token. */
    val verifier: JWTVerifier = JWT.require(algorithm)
        .withIssuer(config.issuer)
        .withAudience(config.audience)
        .withClaim("type", "access")
        .build()

    /**
     * Minutes to milliseconds: 15 minutes give 900 000 ms.
     */
    fun generateAccessToken(userId: String, role: String): String =
        generate(userId, role, "access", config.accessTokenExpireMinutes * 60_000)

    /**
     * Days to milliseconds in Long arithmetic: 30 days give 2 592 000 000 ms.
     */
    fun generateRefreshToken(userId: String, role: String): String =
        generate(userId, role, "refresh", config.refreshTokenExpireDays * 24 * 3_600_000)

    // The random id keeps two tokens issued within the same second apart
    private fun generate(userId: String, role: String, type: String, lifetimeMillis: Long): String = JWT.create()
        .withIssuer(config.issuer)
        .withAudience(config.audience)
        .withJWTId(UUID.randomUUID().toString())
        .withClaim("userId", userId)
        .withClaim("role", role)
        .withClaim("type", type)
        .withExpiresAt(Date(System.currentTimeMillis() + lifetimeMillis))
        .sign(algorithm)
}
