/*
 * Read-only views that an admin gets of users, loans and transactions, with ids and timestamps as
 * strings and money as Double. A transaction's card ids and description may be null, and so may a
 * user's fullName.
 */
package uz.gita.banking.models.responses

import kotlinx.serialization.Serializable

@Serializable
data class AdminUserResponse(
    val id: String,
    val phone: String,
    val fullName: String?,
    val isActive: Boolean,
    val kycVerified: Boolean,
    val createdAt: String
)

@Serializable
data class AdminLoanResponse(
    val id: String,
    val userId: String,
    val cardId: String,
    val amount: Double,
    val interestRate: Double,
    val termMonths: Int,
    val monthlyPayment: Double,
    val paidMonths: Int,
    val status: String,
    val createdAt: String
)

@Serializable
data class AdminTransactionResponse(
    val id: String,
    val fromCardId: String?,
    val toCardId: String?,
    val amount: Double,
    val currency: String,
    val type: String,
    val status: String,
    val description: String?,
    val createdAt: String
)
