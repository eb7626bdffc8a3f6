/*
 * Immutable snapshot of one transaction row, with optional source and target card ids, BigDecimal
 * amount and fee, and type and status held as plain strings.
 */
package uz.gita.banking.repository

import java.math.BigDecimal
import java.util.UUID

import kotlinx.datetime.LocalDateTime

data class TransactionEntity(
    val id: UUID,
    val fromCardId: UUID?,
    val toCardId: UUID?,
    val amount: BigDecimal,
    val currency: String,
    val type: String,
    val status: String,
    val description: String?,
    val category: String?,
    val fee: BigDecimal,
    val paymentProviderId: UUID?,
    val completedAt: LocalDateTime?,
    val createdAt: LocalDateTime
)
