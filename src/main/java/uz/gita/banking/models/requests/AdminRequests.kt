/*
 * Admin request bodies for creating a card, with an optional owner, and for topping one up.
 */
package uz.gita.banking.models.requests

import kotlinx.serialization.Serializable

@Serializable
data class AdminCreateCardRequest(
    val cardType: String,
    val currency: String,
    val userId: String? = null
)

@Serializable
data class AdminTopUpRequest(val amount: Double)
