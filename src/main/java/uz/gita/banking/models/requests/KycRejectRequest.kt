/*
 * Holds only a reason string as a kotlinx-serializable request body.
 */
package uz.gita.banking.models.requests

import kotlinx.serialization.Serializable

@Serializable
data class KycRejectRequest(
    val reason: String
)
