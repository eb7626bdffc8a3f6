/*
 * Installs JSON content negotiation and the rate limiter behind OTP_RATE_LIMIT. The limiter is
 * sized by OtpConfig.sendLimitPerMinute, taken from Koin while the plugin is configured, so Koin
 * has to be set up before this runs.
 */
package uz.gita.banking.plugins

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.origin
import io.ktor.server.plugins.ratelimit.RateLimit
import io.ktor.server.plugins.ratelimit.RateLimitName
import kotlin.time.Duration.Companion.minutes
import org.koin.ktor.ext.inject
import uz.gita.banking.config.OtpConfig

/** Guards `POST /api/v1/auth/send-otp`; its 429 is answered by the status pages. */
val OTP_RATE_LIMIT = RateLimitName("otp")

fun Application.configurePlugins() {
    val otpConfig by inject<OtpConfig>()

    install(ContentNegotiation) {
        json()
    }

    install(RateLimit) {
        register(OTP_RATE_LIMIT) {
            // Each key may make sendLimitPerMinute requests per minute; with a limit of 3, a
            // fourth request within the minute is refused.
            rateLimiter(limit = otpConfig.sendLimitPerMinute, refillPeriod = 1.minutes)
            // Keyed by the client host as origin reports it, so each host has its own bucket.
            requestKey { call -> call.request.origin.remoteHost }
        }
    }
}
