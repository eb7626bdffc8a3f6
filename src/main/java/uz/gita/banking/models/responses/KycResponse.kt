/*
 * Serializable shapes for KYC answers: a bare status, and a submitted document with its review
 * status, optional rejection reason and passport fields.
 */
package uz.gita.banking.models.responses

import kotlinx.serialization.Serializable

@Serializable
data class KycStatusResponse(val status: String)

@Serializable
data class KycResponse(
    val id: String,
    val userId: String,
    val documentType: String,
    val fileUrl: String,
    val status: String,
    val reason: String?,
    val createdAt: String,
    val passportSeries: String?,
    val passportNumber: String?,
    val birthDate: String?,
)
