/*
 * Serializable body holding passport series, number and birth date as plain strings.
 */
package uz.gita.banking.models.requests

import kotlinx.serialization.Serializable

/**
 * If selfieBase64 is absent when decoding, it becomes null.
 */
@Serializable
data class KycSubmitRequest(
    val passportSeries: String,
    val passportNumber: String,
    val birthDate: String,
    val selfieBase64: String? = null
)
