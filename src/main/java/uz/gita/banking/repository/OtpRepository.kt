/*
 * Stores and reads one-time codes per phone in the OtpCodes table, with each public method running
 * in its own Exposed transaction. create inserts a fresh code. findLatestValid picks the newest
 * unused, unexpired code for a phone. incrementAttempts and markUsed then update that row by its
 * id.
 */
package uz.gita.banking.repository

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import uz.gita.banking.models.tables.OtpCodes

class OtpRepository {

    fun create(phone: String, code: String, expiresAt: LocalDateTime): OtpEntity = transaction {
        val id = OtpCodes.insert {
            it[OtpCodes.phoneNumber] = phone
            it[OtpCodes.code]        = code
            it[OtpCodes.expiresAt]   = expiresAt
        }[OtpCodes.id]
        // The entity is built locally with 0 attempts and unused rather than reread from the
        // inserted row.
        OtpEntity(id, phone, code, expiresAt, 0, false)
    }

    fun findLatestValid(phone: String): OtpEntity? = transaction {
        // Expiry is checked against the current UTC wall-clock time, so stored expiresAt values
        // are compared as UTC.
        val now = Clock.System.now().toLocalDateTime(TimeZone.UTC)
        OtpCodes.selectAll()
            .where {
                (OtpCodes.phoneNumber eq phone) and
                (OtpCodes.isUsed eq false) and
                (OtpCodes.expiresAt greater now)
            }
            .orderBy(OtpCodes.createdAt, SortOrder.DESC)
            .firstOrNull()
            ?.toEntity()
    }

    fun incrementAttempts(id: Int): Int = transaction {
        // forUpdate locks the row until the transaction ends, so two concurrent calls cannot both
        // read the same count, and single throws when no row has this id.
        val current = OtpCodes.selectAll()
            .where { OtpCodes.id eq id }
            .forUpdate()
            .single()[OtpCodes.attempts]
        // The result is the number of updated rows, 1 here, not the new attempt count.
        OtpCodes.update({ OtpCodes.id eq id }) {
            it[OtpCodes.attempts] = current + 1
        }
    }

    /**
     * Returns the number of rows changed, which is 0 for an unknown id.
     */
    fun markUsed(id: Int): Int = transaction {
        OtpCodes.update({ OtpCodes.id eq id }) {
            it[OtpCodes.isUsed] = true
        }
    }

    private fun ResultRow.toEntity() = OtpEntity(
        id          = this[OtpCodes.id],
        phone       = this[OtpCodes.phoneNumber],
        code        = this[OtpCodes.code],
        expiresAt   = this[OtpCodes.expiresAt],
        attempts    = this[OtpCodes.attempts],
        isUsed      = this[OtpCodes.isUsed],
    )
}
