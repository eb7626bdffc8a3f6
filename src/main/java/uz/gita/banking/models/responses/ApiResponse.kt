/*
 * Every answer is wrapped as success plus data, error or pagination meta. Both success helpers
 * build a successful envelope with data only; the extension is renamed on the JVM because its
 * signature would clash with success(data).
 */
package uz.gita.banking.models.responses

import kotlinx.serialization.Serializable

/** The envelope of every answer. */
@Serializable
data class ApiResponse<T>(
    val success: Boolean,
    val data: T? = null,
    val error: ApiError? = null,
    val meta: PaginationMeta? = null
)

@Serializable
data class ApiError(val code: String, val message: String)

fun <T> success(data: T): ApiResponse<T> = ApiResponse(success = true, data = data)

@JvmName("toSuccess")
fun <T> T.success(): ApiResponse<T> = success(this)
