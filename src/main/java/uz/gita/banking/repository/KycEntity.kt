/*
 * Holds one identity document submission as an immutable data class; reason and the passport and
 * birth-date fields may be null.
 */
package uz.gita.banking.repository

import java.util.UUID

import kotlinx.datetime.LocalDateTime

data class KycEntity(
    val id: UUID,
    val userId: UUID,
    val documentType: String,
    val fileUrl: String,
    val status: String,
    val reason: String?,
    val createdAt: LocalDateTime,
    val passportSeries: String?,
    val passportNumber: String?,
    val birthDate: String?,
)
