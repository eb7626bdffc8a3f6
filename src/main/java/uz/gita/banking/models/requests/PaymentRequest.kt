/*
 * Serializable payment payload: provider id, card id, amount and account string.
 */
package uz.gita.banking.models.requests

import kotlinx.serialization.Serializable

@Serializable
data class PaymentRequest(
    val providerId: String,
    val cardId: String,
    val amount: Double,
    val account: String
)
