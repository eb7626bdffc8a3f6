/*
 * Holds one loan row as immutable values: principal, rate, term, monthly payment, months paid so
 * far, a string status and an optional disbursement time.
 */
package uz.gita.banking.repository

import java.math.BigDecimal
import java.util.UUID

import kotlinx.datetime.LocalDateTime

data class LoanEntity(
    val id: UUID,
    val userId: UUID,
    val cardId: UUID,
    val amount: BigDecimal,
    val interestRate: BigDecimal,
    val termMonths: Int,
    val monthlyPayment: BigDecimal,
    val paidMonths: Int,
    val status: String,
    val disbursedAt: LocalDateTime?,
    val createdAt: LocalDateTime
)
