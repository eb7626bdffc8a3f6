/*
 * Serializable provider record; logoUrl may be null, other fields are required.
 */
package uz.gita.banking.models.responses

import kotlinx.serialization.Serializable

@Serializable
data class ProviderResponse(val id: String, val name: String, val category: String, val logoUrl: String?)
