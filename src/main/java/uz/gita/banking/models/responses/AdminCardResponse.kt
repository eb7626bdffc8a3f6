/*
 * Holds one card's details as a kotlinx-serializable data record with a nullable owner id and
 * string-typed dates.
 */
package uz.gita.banking.models.responses

import kotlinx.serialization.Serializable

/**
 * The plugin-generated serializer encodes and decodes each constructor property by name, so
 * renaming a property changes the expected field name.
 */
@Serializable
data class AdminCardResponse(
    val id: String,
    val ownerId: String?,
    val cardNumber: String,
    val cardholderName: String,
    val expiry: String,
    val balance: Double,
    val currency: String,
    val cardType: String,
    val isBlocked: Boolean,
    val createdAt: String
)
