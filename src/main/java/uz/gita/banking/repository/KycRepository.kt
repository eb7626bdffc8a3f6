/*
 * Stores and reads identity-verification documents in the KycDocuments table, and copies each
 * review decision onto the user's kycStatus in Users. Every method opens its own Exposed
 * transaction, so callers need none around it. A document is added by create, listed for review by
 * findPending, then settled by approve or reject. Those two look the document up by id and update
 * both tables in one transaction. Rows become KycEntity through toEntity.
 */
package uz.gita.banking.repository

import java.util.UUID

import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

import uz.gita.banking.models.tables.KycDocuments
import uz.gita.banking.models.tables.Users

class KycRepository {

    /**
     * Returns the newest document by createdAt when a user has several, or null if there are none.
     */
    fun findByUser(userId: UUID): KycEntity? = transaction {
        KycDocuments.selectAll()
            .where { KycDocuments.userId eq userId }
            .orderBy(KycDocuments.createdAt, SortOrder.DESC)
            .firstOrNull()
            ?.toEntity()
    }

    fun findById(id: UUID): KycEntity? = transaction {
        KycDocuments.selectAll()
            .where { KycDocuments.id eq id }
            .singleOrNull()
            ?.toEntity()
    }

    fun create(
        userId: UUID, documentType: String, fileUrl: String,
        passportSeries: String, passportNumber: String, birthDate: String,
    ): KycEntity = transaction {
        // Status, reason, id and createdAt are not set here. The returned entity reports PENDING
        // with a null reason instead of reading them back, while id and createdAt come from the
        // insert result.
        val row = KycDocuments.insert {
            it[KycDocuments.userId]       = userId
            it[KycDocuments.documentType] = documentType
            it[KycDocuments.fileUrl]      = fileUrl
            it[KycDocuments.passportSeries] = passportSeries
            it[KycDocuments.passportNumber] = passportNumber
            it[KycDocuments.birthDate]      = birthDate
        }
        KycEntity(
            row[KycDocuments.id], userId, documentType, fileUrl, "PENDING", null, row[KycDocuments.createdAt],
            passportSeries, passportNumber, birthDate,
        )
    }

    fun approve(id: UUID): Int = transaction {
        // single throws if no document has this id, so an unknown id aborts before anything is
        // updated.
        val doc = KycDocuments.selectAll().where { KycDocuments.id eq id }.single()
        val userId = doc[KycDocuments.userId]
        KycDocuments.update({ KycDocuments.id eq id }) {
            it[KycDocuments.status] = "VERIFIED"
        }
        // Both updates share the transaction, so document and user status commit or roll back
        // together. The Int returned is this update's row count.
        Users.update({ Users.id eq userId }) {
            it[Users.kycStatus] = "VERIFIED"
        }
    }

    /**
     * Follows the same flow as approve and also stores the reason. It returns the count of Users
     * rows updated.
     */
    fun reject(id: UUID, reason: String): Int = transaction {
        val doc = KycDocuments.selectAll().where { KycDocuments.id eq id }.single()
        val userId = doc[KycDocuments.userId]
        KycDocuments.update({ KycDocuments.id eq id }) {
            it[KycDocuments.status] = "REJECTED"
            it[KycDocuments.reason] = reason
        }
        Users.update({ Users.id eq userId }) {
            it[Users.kycStatus] = "REJECTED"
        }
    }

    /**
     * Returns results in database order, since no orderBy is applied.
     */
    fun findPending(): List<KycEntity> = transaction {
        KycDocuments.selectAll()
            .where { KycDocuments.status eq "PENDING" }
            .map { it.toEntity() }
    }

    /**
     * True if any of the user's documents is VERIFIED, whatever the status of newer ones.
     */
    fun isVerified(userId: UUID): Boolean = transaction {
        KycDocuments.selectAll()
            .where { (KycDocuments.userId eq userId) and (KycDocuments.status eq "VERIFIED") }
            .count() > 0
    }

    private fun ResultRow.toEntity() = KycEntity(
        id           = this[KycDocuments.id],
        userId       = this[KycDocuments.userId],
        documentType = this[KycDocuments.documentType],
        fileUrl      = this[KycDocuments.fileUrl],
        status       = this[KycDocuments.status],
        reason       = this[KycDocuments.reason],
        createdAt    = this[KycDocuments.createdAt],
        passportSeries = this[KycDocuments.passportSeries],
        passportNumber = this[KycDocuments.passportNumber],
        birthDate      = this[KycDocuments.birthDate],
    )
}
