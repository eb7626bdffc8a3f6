/*
 * A card as the client sees it: balance as a Double, currency and type as strings, and the main
 * and blocked flags.
 */
package uz.gita.banking.models.responses

import kotlinx.serialization.Serializable

@Serializable
data class CardResponse(
    val id: String,
    val cardNumber: String,
    val cardholderName: String,
    val expiryDate: String,
    val balance: Double,
    val currency: String,
    val isMain: Boolean,
    val isBlocked: Boolean,
    val cardType: String,
    val logoUrl: String
)
