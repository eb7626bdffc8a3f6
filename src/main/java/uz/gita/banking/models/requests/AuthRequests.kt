/*
 * JSON bodies of the auth calls: OTP request, token refresh or logout, admin login and setting a
 * PIN.
 */
package uz.gita.banking.models.requests

import kotlinx.serialization.Serializable

@Serializable
data class SendOtpRequest(val phone: String)

@Serializable
data class RefreshTokenRequest(val refreshToken: String)

@Serializable
data class AdminLoginRequest(val secretKey: String)

@Serializable
data class SetPinRequest(val pin: String)
