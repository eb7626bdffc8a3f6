/*
 * Serializable loan repayment payload: the card id and the amount repaid.
 */
package uz.gita.banking.models.requests

import kotlinx.serialization.Serializable

@Serializable
data class LoanRepayRequest(
    val cardId: String,
    val amount: Double
)
