/*
 * Holds a single card number as a kotlinx-serializable request body.
 */
package uz.gita.banking.models.requests

import kotlinx.serialization.Serializable

@Serializable
data class AttachCardRequest(
    val cardNumber: String
)
