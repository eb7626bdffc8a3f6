/*
 * Buy and sell rates of one currency, with their update time.
 */
package uz.gita.banking.models.responses

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeRateResponse(val currency: String, val buy: Double, val sell: Double, val updatedAt: String)
