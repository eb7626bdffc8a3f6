package uz.gita.banking.repository

import java.util.UUID

/**
 * A row snapshot of a payment provider, with fieldsJson kept as raw JSON text.
 */
data class ProviderEntity(
    val id: UUID,
    val name: String,
    val category: String,
    val logoUrl: String?,
    val fieldsJson: String,
    val isActive: Boolean,
)
