/*
 * Holds one user's row as immutable values, with nullable fields for optional profile, chat and
 * PIN data.
 */
package uz.gita.banking.repository

import java.util.UUID

import kotlinx.datetime.LocalDateTime

data class UserEntity(
    val id: UUID,
    val phoneNumber: String,
    val fullName: String?,
    val telegramChatId: Long?,
    val profilePhotoUrl: String?,
    val kycStatus: String,
    val pinCode: String?,
    val isActive: Boolean,
    val role: String,
    val createdAt: LocalDateTime,
    val updatedAt: LocalDateTime
)
