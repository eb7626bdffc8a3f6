package uz.gita.banking.models.responses

import kotlinx.serialization.Serializable

@Serializable
data class CheckCardResponse(val cardNumber: String, val holderName: String, val cardType: String)

/** PENDING with a confirm token after a transfer starts; SUCCESS with the transaction id once confirmed. */
@Serializable
data class TransferResponse(
    val status: String,
    val amount: Double,
    val confirmToken: String? = null,
    val transactionId: String? = null
)
