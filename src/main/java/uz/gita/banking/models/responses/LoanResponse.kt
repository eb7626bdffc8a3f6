/*
 * A loan's amounts, term, next payment date and status as the client receives them.
 */
package uz.gita.banking.models.responses

import kotlinx.serialization.Serializable

@Serializable
data class LoanResponse(
    val id: String,
    val amount: Double,
    val remainingAmount: Double,
    val monthlyPayment: Double,
    val termMonths: Int,
    val nextPaymentDate: String,
    val status: String
)
