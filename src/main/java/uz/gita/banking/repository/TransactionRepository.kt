/*
 * Reads and writes transaction rows through Exposed, and each public method runs inside its own
 * transaction block. create inserts one row and returns an entity built from its arguments instead
 * of reading the row back. Both finders build a query, add optional filters, count the matches,
 * and then apply newest-first ordering and paging. They map rows through toEntity and return the
 * page together with the total count before paging.
 */
package uz.gita.banking.repository

import java.math.BigDecimal
import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.andWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.transactions.transaction

import uz.gita.banking.models.tables.Cards
import uz.gita.banking.models.tables.Transactions

class TransactionRepository {

    fun create(
        fromCardId: UUID?,
        toCardId: UUID?,
        amount: BigDecimal,
        currency: String = "UZS",
        type: String,
        description: String?,
        status: String = "SUCCESS",
        paymentProviderId: UUID? = null
    ): TransactionEntity = transaction {
        // One UTC instant fills both completedAt and createdAt, so a newly created row reads as
        // already completed.
        val now = Clock.System.now().toLocalDateTime(TimeZone.UTC)
        val id = Transactions.insert {
            it[Transactions.fromCardId] = fromCardId
            it[Transactions.toCardId] = toCardId
            it[Transactions.amount] = amount
            it[Transactions.currency] = currency
            it[Transactions.type] = type
            it[Transactions.status] = status
            it[Transactions.description] = description
            it[Transactions.paymentProviderId] = paymentProviderId
            it[Transactions.completedAt] = now
            it[Transactions.createdAt] = now
        } get Transactions.id
        // The insert sets neither category nor fee, so the returned entity fills them with null
        // and zero instead of their stored values.
        TransactionEntity(id, fromCardId, toCardId, amount, currency, type, status, description, null, BigDecimal.ZERO, paymentProviderId, now, now)
    }

    fun findByUser(
        userId: UUID,
        cardId: UUID?,
        type: String?,
        limit: Int,
        offset: Long
    ): Pair<List<TransactionEntity>, Long> = transaction {
        // If the user owns no cards, the method returns an empty page with total 0 and never
        // queries transactions.
        val userCardIds = Cards.selectAll().where { Cards.ownerId eq userId }.map { it[Cards.id] }
        if (userCardIds.isEmpty()) return@transaction emptyList<TransactionEntity>() to 0L

        // A transaction matches when either side is one of the user's cards, so a transfer between
        // two of their own cards appears once.
        var query = Transactions.selectAll().where {
            (Transactions.fromCardId inList userCardIds) or (Transactions.toCardId inList userCardIds)
        }

        // The cardId filter is ANDed with the ownership filter, so passing a card the user doesn't
        // own returns nothing.
        if (cardId != null) {
            query = query.andWhere { (Transactions.fromCardId eq cardId) or (Transactions.toCardId eq cardId) }
        }
        if (!type.isNullOrBlank()) {
            query = query.andWhere { Transactions.type eq type }
        }

        // The count runs before limit and offset, so it covers every match. For example, with 45
        // matches, limit 20 and offset 40, the method returns 5 items and a total of 45.
        val total = query.count()
        val items = query
            .orderBy(Transactions.createdAt, SortOrder.DESC)
            .limit(limit).offset(offset)
            .map { toEntity(it) }

        items to total
    }

    fun findAllForAdmin(
        type: String?,
        status: String?,
        pageSize: Int,
        offset: Long
    ): Pair<List<TransactionEntity>, Long> = transaction {
        // There is no ownership restriction here, and a null or blank type or status skips that
        // filter.
        var query = Transactions.selectAll()
        if (!type.isNullOrBlank()) {
            query = query.andWhere { Transactions.type eq type }
        }
        if (!status.isNullOrBlank()) {
            query = query.andWhere { Transactions.status eq status }
        }
        val total = query.count()
        val items = query.orderBy(Transactions.createdAt, SortOrder.DESC)
            .limit(pageSize).offset(offset)
            .map { toEntity(it) }
        items to total
    }

    private fun toEntity(row: ResultRow) = TransactionEntity(
        id = row[Transactions.id],
        fromCardId = row[Transactions.fromCardId],
        toCardId = row[Transactions.toCardId],
        amount = row[Transactions.amount],
        currency = row[Transactions.currency],
        type = row[Transactions.type],
        status = row[Transactions.status],
        description = row[Transactions.description],
        category = row[Transactions.category],
        fee = row[Transactions.fee],
        paymentProviderId = row[Transactions.paymentProviderId],
        completedAt = row[Transactions.completedAt],
        createdAt = row[Transactions.createdAt]
    )
}
