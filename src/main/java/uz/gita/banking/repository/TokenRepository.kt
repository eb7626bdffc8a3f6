/*
 * Stores refresh tokens in the RefreshTokens table under a SHA-256 digest, never the raw value.
 * Callers pass the plain token to save, findByToken and revoke, and each one hashes it through
 * hashToken so lookups and deletes match the stored rows. Each call runs in its own Exposed
 * transaction.
 */
package uz.gita.banking.repository

import java.security.MessageDigest
import java.util.UUID

import kotlinx.datetime.LocalDateTime

import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction

import uz.gita.banking.models.tables.RefreshTokens

class TokenRepository {

    data class TokenData(val userId: UUID, val expiresAt: LocalDateTime)

    fun save(userId: UUID, token: String, deviceInfo: String? = null, expiresAt: LocalDateTime) = transaction {
        RefreshTokens.insert {
            it[RefreshTokens.userId] = userId
            it[tokenHash] = hashToken(token)
            it[RefreshTokens.deviceInfo] = deviceInfo
            it[RefreshTokens.expiresAt] = expiresAt
        }
    }

    fun findByToken(token: String): TokenData? = transaction {
        val hash = hashToken(token)
        // Iterable.singleOrNull gives null both when no row matches and when several rows share
        // the hash. Expiry is not checked here, so the caller must compare expiresAt itself.
        RefreshTokens.selectAll().where { RefreshTokens.tokenHash eq hash }.singleOrNull()?.let {
            TokenData(it[RefreshTokens.userId], it[RefreshTokens.expiresAt])
        }
    }

    fun revoke(token: String) = transaction {
        val hash = hashToken(token)
        // Deletes every row with this hash, so duplicate saves of one token are all revoked.
        RefreshTokens.deleteWhere { tokenHash eq hash }
    }

    // Tokens are stored only as lowercase hex SHA-256 digests.
    private fun hashToken(token: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
        // The 32 digest bytes each become two hex digits, giving a 64-character key; negative
        // bytes format as two digits too, for example -1 becomes ff.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
