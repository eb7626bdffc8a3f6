/*
 * Reads and writes payment cards in the Cards table through Exposed, and each public method runs
 * in its own transaction. Queries turn rows into CardEntity through the private toEntity
 * extension. The two insert methods instead build the returned entity from their arguments and
 * fixed literals, without reading the row back. The methods share no state, so the only ordering
 * is inside single methods, such as setMain clearing flags before setting one.
 */
package uz.gita.banking.repository

import java.math.BigDecimal
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.andWhere
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.transactions.transaction
import uz.gita.banking.models.tables.Cards

class CardRepository {

    /**
     * Returns the user's cards newest first, or an empty list when the user owns none.
     */
    fun findAllByUser(userId: UUID): List<CardEntity> = transaction {
        Cards.selectAll()
            .where { Cards.ownerId eq userId }
            .orderBy(Cards.createdAt, SortOrder.DESC)
            .map { it.toEntity() }
    }

    /**
     * Requires both the id and the owner to match, so a card owned by another user yields null
     * just as an unknown id does.
     */
    fun findByIdAndUser(id: UUID, userId: UUID): CardEntity? = transaction {
        Cards.selectAll()
            .where { (Cards.id eq id) and (Cards.ownerId eq userId) }
            .forUpdate()
            .singleOrNull()?.toEntity()
    }

    fun findById(id: UUID): CardEntity? = transaction {
        Cards.selectAll().where { Cards.id eq id }.forUpdate().singleOrNull()?.toEntity()
    }

    /**
     * Iterable singleOrNull returns null both when no card has this number and when several do.
     */
    fun findByNumber(cardNumber: String): CardEntity? = transaction {
        Cards.selectAll()
            .where { Cards.cardNumber eq cardNumber }
            .singleOrNull()?.toEntity()
    }

    /**
     * Re-selects in the same transaction so the result shows the new owner; single() throws if no
     * card has cardId.
     */
    fun assignOwner(cardId: UUID, userId: UUID): CardEntity = transaction {
        Cards.update({ Cards.id eq cardId }) { it[ownerId] = userId }
        Cards.selectAll().where { Cards.id eq cardId }.single().toEntity()
    }

    fun existsByUserAndNumber(userId: UUID, cardNumber: String): Boolean = transaction {
        Cards.selectAll()
            .where { (Cards.ownerId eq userId) and (Cards.cardNumber eq cardNumber) }
            .count() > 0
    }

    fun create(
        userId: UUID,
        cardNumber: String,
        cardholderName: String,
        expiryMonth: Int,
        expiryYear: Int,
        cardType: String
    ): CardEntity = transaction {
        // One UTC timestamp is used for both the stored row and the returned entity, so the two
        // agree.
        val now = Clock.System.now().toLocalDateTime(TimeZone.UTC)
        val row = Cards.insert {
            it[Cards.cardNumber] = cardNumber
            it[Cards.cardholderName] = cardholderName
            it[Cards.expiryMonth] = expiryMonth
            it[Cards.expiryYear] = expiryYear
            it[Cards.cvvHash] = "demo-cvv"
            it[Cards.balance] = BigDecimal("1000000.00")
            it[Cards.cardType] = cardType
            it[Cards.ownerId] = userId
            it[Cards.createdAt] = now
        }
        // The currency, colorHex and isBlocked values here are literals, not values read from the
        // inserted row.
        CardEntity(
            id = row[Cards.id],
            ownerId = userId,
            cardNumber = cardNumber,
            cardholderName = cardholderName,
            expiryMonth = expiryMonth,
            expiryYear = expiryYear,
            balance = BigDecimal("1000000.00"),
            currency = "UZS",
            colorHex = "#1A1A2E",
            isBlocked = false,
            cardType = cardType,
            createdAt = now
        )
    }

    /**
     * Returns the number of deleted rows, 0 when the id is unknown.
     */
    fun delete(id: UUID): Int = transaction {
        Cards.deleteWhere { Cards.id eq id }
    }

    /**
     * Returns the affected row count; 0 means no card has this id.
     */
    fun setBlocked(id: UUID, blocked: Boolean): Int = transaction {
        Cards.update({ Cards.id eq id }) { it[isBlocked] = blocked }
    }

    /**
     * Clears every flag for the user first, so at most one owned card ends up main. The count
     * returned comes only from the second update. If cardId is not owned by userId, it is 0 and
     * the user is left with no main card.
     */
    fun setMain(userId: UUID, cardId: UUID): Int = transaction {
        Cards.update({ Cards.ownerId eq userId }) { it[isMain] = false }
        Cards.update({ (Cards.id eq cardId) and (Cards.ownerId eq userId) }) { it[isMain] = true }
    }

    /**
     * Unlike create, the owner may be null and cvvHash, balance and currency come from the caller.
     */
    fun createCard(
        ownerId: UUID?,
        cardNumber: String,
        cardholderName: String,
        expiryMonth: Int,
        expiryYear: Int,
        cvvHash: String,
        balance: BigDecimal,
        currency: String,
        cardType: String
    ): CardEntity = transaction {
        val now = Clock.System.now().toLocalDateTime(TimeZone.UTC)
        val row = Cards.insert {
            it[Cards.cardNumber] = cardNumber
            it[Cards.cardholderName] = cardholderName
            it[Cards.expiryMonth] = expiryMonth
            it[Cards.expiryYear] = expiryYear
            it[Cards.cvvHash] = cvvHash
            it[Cards.balance] = balance
            it[Cards.cardType] = cardType
            it[Cards.ownerId] = ownerId
            it[Cards.currency] = currency
            it[createdAt] = now
        }
        CardEntity(
            id = row[Cards.id], ownerId = ownerId,
            cardNumber = cardNumber, cardholderName = cardholderName,
            expiryMonth = expiryMonth, expiryYear = expiryYear,
            balance = balance, currency = currency,
            colorHex = "#1A1A2E", isBlocked = false,
            cardType = cardType, createdAt = now
        )
    }

    /**
     * userId takes priority over unowned; with neither, every card is listed.
     */
    fun findAllForAdmin(
        pageSize: Int,
        offset: Long,
        userId: UUID? = null,
        unowned: Boolean = false
    ): Pair<List<CardEntity>, Long> = transaction {
        var query = Cards.selectAll()
        if (userId != null) {
            query = query.andWhere { Cards.ownerId eq userId }
        } else if (unowned) {
            query = query.andWhere { Cards.ownerId.isNull() }
        }
        // Counted before limit and offset, so total covers the whole filtered set. For example,
        // pageSize 20 and offset 40 return rows 41–60 while total may be 500.
        val total = query.count()
        val items = query
            .orderBy(Cards.createdAt, SortOrder.DESC)
            .limit(pageSize)
            .offset(offset)
            .map { it.toEntity() }
        Pair(items, total)
    }

    /**
     * Locks and reads the row, adds amount (a negative amount subtracts) and writes the sum. For
     * example, 1000.00 plus 250.50 stores 1250.50. The result is a copy with the new balance, not
     * a re-read, and single() throws for an unknown id.
     */
    fun addToBalance(cardId: UUID, amount: BigDecimal): CardEntity = transaction {
        val row = Cards.selectAll().where { Cards.id eq cardId }.forUpdate().single()
        val newBalance = row[Cards.balance].add(amount)
        Cards.update({ Cards.id eq cardId }) { it[balance] = newBalance }
        row.toEntity().copy(balance = newBalance)
    }

    /**
     * Overwrites the balance outright and returns the affected row count.
     */
    fun updateBalance(id: UUID, newBalance: BigDecimal): Int = transaction {
        Cards.update({ Cards.id eq id }) { it[balance] = newBalance }
    }

    /**
     * The only mapping here that reads isMain from the row.
     */
    private fun ResultRow.toEntity() = CardEntity(
        id = this[Cards.id],
        ownerId = this[Cards.ownerId],
        cardNumber = this[Cards.cardNumber],
        cardholderName = this[Cards.cardholderName],
        expiryMonth = this[Cards.expiryMonth],
        expiryYear = this[Cards.expiryYear],
        balance = this[Cards.balance],
        currency = this[Cards.currency],
        colorHex = this[Cards.colorHex],
        isBlocked = this[Cards.isBlocked],
        cardType = this[Cards.cardType],
        createdAt = this[Cards.createdAt],
        isMain = this[Cards.isMain]
    )
}
