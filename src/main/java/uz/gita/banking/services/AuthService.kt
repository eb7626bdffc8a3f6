/*
 * Handles phone login with one-time codes, plus token refresh, logout, admin login and setting a
 * PIN. sendOtp stores a code with an expiry, and verifyOtp later checks it against the latest
 * valid record, counting wrong guesses. On success verifyOtp creates the user if needed and issues
 * tokens. All tokens come from issueTokens, which saves the refresh token and its expiry through
 * tokenRepo. refreshToken and logout act on those stored rows, so a refresh token only works while
 * its row exists and is not revoked.
 */
package uz.gita.banking.services

import java.security.SecureRandom
import java.util.UUID
import kotlin.random.asKotlinRandom

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

import uz.gita.banking.config.JwtConfig
import uz.gita.banking.config.OtpConfig
import uz.gita.banking.models.responses.AuthTokensResponse
import uz.gita.banking.repository.OtpRepository
import uz.gita.banking.repository.TokenRepository
import uz.gita.banking.repository.UserRepository
import uz.gita.banking.security.JwtService
import uz.gita.banking.security.PasswordService
import uz.gita.banking.telegram.TelegramService
import uz.gita.banking.utils.AppException

class AuthService(
    private val userRepo: UserRepository,
    private val otpRepo: OtpRepository,
    private val tokenRepo: TokenRepository,
    private val jwtService: JwtService,
    private val otpConfig: OtpConfig,
    private val jwtConfig: JwtConfig,
    private val isDevelopment: Boolean,
    private val adminSecretKey: String,
    private val telegramService: TelegramService? = null,
) {
    /**
     * A private instance used only to hash PINs.
     */
    private val passwordService = PasswordService()

    /**
     * Sends OTP. Generates 6-digit code, stores in DB and tries to send it via Telegram.
     * In dev mode, returns the code and prints it if it was not sent via Telegram.
     */
    fun sendOtp(phone: String): String? {
        // The range 100000..999999 always yields six digits with no leading zero.
        val code = (100000..999999).random(SecureRandom().asKotlinRandom()).toString()
        // Expiry is stored as UTC local time, the same zone refreshToken uses for its comparisons;
        // expireMinutes of 5 means five minutes from now.
        val expiresAt = Clock.System.now()
            .plus(otpConfig.expireMinutes, DateTimeUnit.MINUTE)
            .toLocalDateTime(TimeZone.UTC)
        otpRepo.create(phone, code, expiresAt)

        // A missing Telegram service counts as not sent.
        val sentViaTelegram = telegramService?.sendOtp(phone, code) ?: false

        if (isDevelopment) {
            if (!sentViaTelegram) {
                println("DEV OTP for $phone: $code")
            }
            return code
        }
        return null
    }

    /**
     * Verifies OTP. On success, creates user if new, returns access + refresh tokens.
     */
    fun verifyOtp(phone: String, code: String): AuthTokensResponse {
        val otp = otpRepo.findLatestValid(phone)
            ?: throw AppException("INVALID_OTP", "No valid OTP found for this phone", 400)

        // Checked before the code comparison, so with maxAttempts 3 and three wrong guesses, even
        // the correct code then gets 429.
        if (otp.attempts >= otpConfig.maxAttempts) {
            throw AppException("OTP_MAX_ATTEMPTS", "Maximum OTP attempts exceeded", 429)
        }

        if (otp.code != code) {
            // Only a mismatch increments the counter; a correct code never does.
            otpRepo.incrementAttempts(otp.id)
            throw AppException("INVALID_OTP", "Invalid OTP code", 400)
        }

        // The code is marked used before any user lookup or token issue.
        otpRepo.markUsed(otp.id)

        // Computed from its own lookup before the user may be created, so it reports whether the
        // phone existed beforehand.
        val isNewUser = userRepo.findByPhone(phone) == null
        val user = userRepo.findByPhone(phone) ?: userRepo.create(phone)

        // This overload always issues the USER role, whatever role the stored user has.
        return issueTokens(user.id, isNewUser)
    }

    /**
     * Refreshes access token using a valid refresh token.
     */
    fun refreshToken(refreshToken: String): AuthTokensResponse {
        val tokenData = tokenRepo.findByToken(refreshToken)
            ?: throw AppException("INVALID_TOKEN", "Invalid refresh token", 401)

        val now = Clock.System.now()
            .toLocalDateTime(TimeZone.UTC)

        // An expired token is rejected as it is; it is not revoked here.
        if (tokenData.expiresAt < now) {
            throw AppException("TOKEN_EXPIRED", "Refresh token has expired", 401)
        }

        // Revoke old refresh token and issue a new one
        tokenRepo.revoke(refreshToken)
        // The role is read again from the user record, falling back to USER if the user is gone.
        val role = userRepo.findById(tokenData.userId)?.role ?: "USER"
        return issueTokens(tokenData.userId, role, false)
    }

    fun logout(refreshToken: String) {
        tokenRepo.revoke(refreshToken)
    }

    /**
     * Admin login — verifies the given secret key matches the configured admin key.
     * If no admin user exists, creates one with phone +998000000001.
     */
    fun adminLogin(secretKey: String): AuthTokensResponse {
        // A plain string comparison against the configured key.
        if (secretKey != adminSecretKey) {
            throw AppException("FORBIDDEN", "Invalid admin secret key", 403)
        }

        // Find or create admin user
        val admin = userRepo.findByRole("ADMIN")
            ?: userRepo.createWithRole("+998000000001", "ADMIN")

        return issueTokens(admin.id, "ADMIN", false)
    }

    /**
     * Sets or updates the PIN for a user.
     */
    fun setPin(userId: UUID, pin: String) {
        val pinHash = passwordService.hash(pin)
        userRepo.updatePin(userId, pinHash)
    }

    private fun issueTokens(userId: UUID, isNewUser: Boolean): AuthTokensResponse {
        return issueTokens(userId, "USER", isNewUser)
    }

    private fun issueTokens(userId: UUID, role: String, isNewUser: Boolean): AuthTokensResponse {
        val accessToken = jwtService.generateAccessToken(userId.toString(), role)
        val refreshToken = jwtService.generateRefreshToken(userId.toString(), role)
        // Converts days to seconds: 30 days is 30 × 24 × 3600 = 2,592,000 seconds.
        val expiresAt = Clock.System.now()
            .plus(jwtConfig.refreshTokenExpireDays * 24 * 3600, DateTimeUnit.SECOND)
            .toLocalDateTime(TimeZone.UTC)
        tokenRepo.save(userId, refreshToken, expiresAt = expiresAt)
        return AuthTokensResponse(
            accessToken = accessToken,
            refreshToken = refreshToken,
            isNewUser = isNewUser,
        )
    }
}
