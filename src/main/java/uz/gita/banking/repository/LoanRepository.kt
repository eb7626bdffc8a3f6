/*
 * Reads and writes loan rows in the Loans table through Exposed, each public method running in its
 * own transaction block. Rows become LoanEntity values through the private toEntity mapper, except
 * in create, which builds the entity from its arguments plus the returned id and createdAt. Status
 * is a plain string: create sets "ACTIVE" and repay switches to "PAID" once the term is reached.
 */
package uz.gita.banking.repository

import java.math.BigDecimal
import java.util.UUID
import kotlinx.datetime.LocalDateTime
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import uz.gita.banking.models.tables.Loans

class LoanRepository {
    /**
     * Newest loans first by createdAt; an unknown user gives an empty list.
     */
    fun findByUser(userId: UUID): List<LoanEntity> = transaction {
        Loans.selectAll()
            .where { Loans.userId eq userId }
            .orderBy(Loans.createdAt to SortOrder.DESC)
            .map { it.toEntity() }
    }

    /**
     * The forUpdate row lock lasts only until this transaction block returns; null when no row has
     * the id.
     */
    fun findById(id: UUID): LoanEntity? = transaction {
        Loans.selectAll()
            .where { Loans.id eq id }
            .forUpdate()
            .singleOrNull()
            ?.toEntity()
    }

    /**
     * Any positive count of ACTIVE rows gives true.
     */
    fun hasActiveLoan(userId: UUID): Boolean = transaction {
        Loans.selectAll()
            .where { (Loans.userId eq userId) and (Loans.status eq "ACTIVE") }
            .count() > 0
    }

    fun create(
        userId: UUID, cardId: UUID, amount: BigDecimal,
        interestRate: BigDecimal, termMonths: Int, monthlyPayment: BigDecimal,
    ): LoanEntity = transaction {
        val inserted = Loans.insert {
            it[this.userId] = userId
            it[this.cardId] = cardId
            it[this.amount] = amount
            it[this.interestRate] = interestRate
            it[this.termMonths] = termMonths
            it[this.monthlyPayment] = monthlyPayment
            it[status] = "ACTIVE"
        }
        // paidMonths starts at 0 and disbursedAt at null; only id and createdAt are read back from
        // the insert.
        LoanEntity(
            id = inserted[Loans.id],
            userId = userId,
            cardId = cardId,
            amount = amount,
            interestRate = interestRate,
            termMonths = termMonths,
            monthlyPayment = monthlyPayment,
            paidMonths = 0,
            status = "ACTIVE",
            disbursedAt = null,
            createdAt = inserted[Loans.createdAt],
        )
    }

    /**
     * Returns the row count from update; single throws if the id matches no row.
     */
    fun repay(id: UUID): Int = transaction {
        val loan = Loans.selectAll()
            .where { Loans.id eq id }
            .single()
        val newPaidMonths = loan[Loans.paidMonths] + 1
        val termMonths = loan[Loans.termMonths]
        // With paidMonths 11 and termMonths 12, the new count 12 meets the term, so status becomes
        // PAID.
        val newStatus = if (newPaidMonths >= termMonths) "PAID" else "ACTIVE"
        Loans.update({ Loans.id eq id }) {
            it[paidMonths] = newPaidMonths
            it[status] = newStatus
        }
    }

    fun findAllForAdmin(pageSize: Int, offset: Long): Pair<List<LoanEntity>, Long> = transaction {
        // total counts every loan, not only the page.
        val total = Loans.selectAll().count()
        val items = Loans.selectAll()
            .orderBy(Loans.createdAt to SortOrder.DESC)
            .limit(pageSize)
            .offset(offset)
            .map { it.toEntity() }
        items to total
    }

    private fun ResultRow.toEntity() = LoanEntity(
        id = this[Loans.id],
        userId = this[Loans.userId],
        cardId = this[Loans.cardId],
        amount = this[Loans.amount],
        interestRate = this[Loans.interestRate],
        termMonths = this[Loans.termMonths],
        monthlyPayment = this[Loans.monthlyPayment],
        paidMonths = this[Loans.paidMonths],
        status = this[Loans.status],
        disbursedAt = this[Loans.disbursedAt],
        createdAt = this[Loans.createdAt],
    )
}
