/*
 * Holds one stored card as an immutable data class; changes are made with copy(), and equality
 * compares every field.
 */
package uz.gita.banking.repository

import java.math.BigDecimal
import java.util.UUID

import kotlinx.datetime.LocalDateTime

/**
 * The ownerId field may be null, and isMain is false when a caller leaves it out.
 */
data class CardEntity(
    val id: UUID,
    val ownerId: UUID?,
    val cardNumber: String,
    val cardholderName: String,
    val expiryMonth: Int,
    val expiryYear: Int,
    val balance: BigDecimal,
    val currency: String,
    val colorHex: String,
    val isBlocked: Boolean,
    val cardType: String,
    val createdAt: LocalDateTime,
    val isMain: Boolean = false,
)
