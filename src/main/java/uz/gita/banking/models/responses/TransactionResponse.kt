/*
 * Holds one transaction decoded from JSON; only description and cardId may be null, and createdAt
 * stays a raw string.
 */
package uz.gita.banking.models.responses

import kotlinx.serialization.Serializable

@Serializable
data class TransactionResponse(
    val id: String,
    val type: String,
    val amount: Double,
    val currency: String,
    val description: String?,
    val status: String,
    val cardId: String?,
    val createdAt: String
)
