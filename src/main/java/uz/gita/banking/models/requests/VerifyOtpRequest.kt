/*
 * Serializable payload pairing a phone string with an OTP string; both are required.
 */
package uz.gita.banking.models.requests

import kotlinx.serialization.Serializable

@Serializable
data class VerifyOtpRequest(
    val phone: String,
    val otp: String
)
