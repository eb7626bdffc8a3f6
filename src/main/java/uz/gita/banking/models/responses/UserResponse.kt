/*
 * The profile that a user sees, including whether KYC is verified and whether a PIN is set.
 */
package uz.gita.banking.models.responses

import kotlinx.serialization.Serializable

@Serializable
data class UserResponse(
    val id: String,
    val phone: String,
    val fullName: String?,
    val photoUrl: String,
    val kycStatus: String,
    val kycVerified: Boolean,
    val hasPin: Boolean,
    val createdAt: String
)
