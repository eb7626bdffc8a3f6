/*
 * Serializable transfer payload: source card id, target card number, amount, and a description
 * that defaults to null.
 */
package uz.gita.banking.models.requests

import kotlinx.serialization.Serializable

@Serializable
data class TransferRequest(
    val fromCardId: String,
    val toCardNumber: String,
    val amount: Double,
    val description: String? = null
)
