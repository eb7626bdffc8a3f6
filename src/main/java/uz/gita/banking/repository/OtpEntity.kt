/*
 * Holds one stored one-time code with its expiry, attempts and used flag.
 */
package uz.gita.banking.repository

import kotlinx.datetime.LocalDateTime

data class OtpEntity(
    val id: Int,
    val phone: String,
    val code: String,
    val expiresAt: LocalDateTime,
    val attempts: Int,
    val isUsed: Boolean,
)
