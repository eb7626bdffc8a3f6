/*
 * Serializable loan application payload: requested amount, term in months and card id.
 */
package uz.gita.banking.models.requests

import kotlinx.serialization.Serializable

@Serializable
data class LoanApplicationRequest(
    val amount: Double,
    val termMonths: Int,
    val cardId: String
)
