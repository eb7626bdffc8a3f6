/*
 * Bodies that confirm a pending transfer by its confirm token plus a PIN or an OTP.
 */
package uz.gita.banking.models.requests

import kotlinx.serialization.Serializable

@Serializable
data class TransferConfirmPinRequest(val confirmToken: String, val pin: String)

@Serializable
data class TransferConfirmOtpRequest(val confirmToken: String, val otp: String)
