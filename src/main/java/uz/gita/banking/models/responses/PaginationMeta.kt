/*
 * Serializable paging details: page, page size, item total and page count.
 */
package uz.gita.banking.models.responses

import kotlinx.serialization.Serializable

@Serializable
data class PaginationMeta(val page: Int, val pageSize: Int, val total: Long, val totalPages: Int)
