/*
 * Turns the settings in application.conf into typed config objects in one pass when loadConfig is
 * called. Each path is read with property(), which throws when the key is absent, so a missing
 * setting makes loadConfig fail instead of yielding a default. The data classes only hold the
 * values as read. Other code takes the section it needs, as configurePlugins does with OtpConfig
 * through Koin and JwtService does with JwtConfig.
 */
package uz.gita.banking.config

import io.ktor.server.application.Application
import io.ktor.server.config.ApplicationConfig

data class AppConfig(
    val isDevelopment: Boolean,
    val jwt: JwtConfig,
    val database: DatabaseConfig,
    val telegram: TelegramConfig,
    val otp: OtpConfig,
    val transfer: TransferConfig,
    val admin: AdminConfig,
)

/**
 * The lifetimes are Long, so JwtService turns them into milliseconds in Long arithmetic. Thirty
 * refresh days come to 2 592 000 000 ms, which is beyond Int range.
 */
data class JwtConfig(
    val secret: String,
    val issuer: String,
    val audience: String,
    val accessTokenExpireMinutes: Long,
    val refreshTokenExpireDays: Long,
)

data class DatabaseConfig(val url: String, val user: String, val password: String, val driver: String)

data class TelegramConfig(val botToken: String, val botUsername: String, val apiUrl: String)

data class OtpConfig(val expireMinutes: Int, val maxAttempts: Int, val sendLimitPerMinute: Int)

data class TransferConfig(val confirmTokenExpireMinutes: Int)

data class AdminConfig(val secretKey: String)

/** Reads every setting from application.conf (each has an environment-variable override there). */
fun Application.loadConfig(): AppConfig {
    val conf = environment.config
    /**
     * Every value is read as text first; these local helpers only shorten the calls, and int
     * throws NumberFormatException on a non-numeric value.
     */
    fun ApplicationConfig.string(path: String) = property(path).getString()
    fun ApplicationConfig.int(path: String) = property(path).getString().toInt()
    /**
     * toBoolean gives true only for "true" in any letter case, so any other text, such as yes or
     * 1, turns development mode off.
     */
    return AppConfig(
        isDevelopment = conf.string("app.development").toBoolean(),
        jwt = JwtConfig(
            secret = conf.string("jwt.secret"),
            issuer = conf.string("jwt.issuer"),
            audience = conf.string("jwt.audience"),
            accessTokenExpireMinutes = conf.string("jwt.accessTokenExpireMinutes").toLong(),
            refreshTokenExpireDays = conf.string("jwt.refreshTokenExpireDays").toLong(),
        ),
        database = DatabaseConfig(
            url = conf.string("database.url"),
            user = conf.string("database.user"),
            password = conf.string("database.password"),
            driver = conf.string("database.driver"),
        ),
        telegram = TelegramConfig(
            botToken = conf.string("telegram.botToken"),
            botUsername = conf.string("telegram.botUsername"),
            apiUrl = conf.string("telegram.apiUrl"),
        ),
        otp = OtpConfig(
            expireMinutes = conf.int("otp.expireMinutes"),
            maxAttempts = conf.int("otp.maxAttempts"),
            sendLimitPerMinute = conf.int("otp.sendLimitPerMinute"),
        ),
        transfer = TransferConfig(confirmTokenExpireMinutes = conf.int("transfer.confirmTokenExpireMinutes")),
        admin = AdminConfig(secretKey = conf.string("admin.secretKey")),
    )
}
