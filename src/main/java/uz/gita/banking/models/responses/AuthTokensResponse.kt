/*
 * The access and refresh tokens that a login answers with, plus isNewUser.
 */
package uz.gita.banking.models.responses

import kotlinx.serialization.Serializable

@Serializable
data class AuthTokensResponse(
    val accessToken: String,
    val refreshToken: String,
    val isNewUser: Boolean
)
