/*
 * Serializable profile-update payload whose only field, fullName, is nullable but has no default.
 */
package uz.gita.banking.models.requests

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val fullName: String?
)
