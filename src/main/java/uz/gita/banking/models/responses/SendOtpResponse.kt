/*
 * Carries the reply to an OTP send request; when the JSON omits otp, decoding leaves it null.
 */
package uz.gita.banking.models.responses

import kotlinx.serialization.Serializable

@Serializable
data class SendOtpResponse(
    val message: String,
    val otp: String? = null
)
