/*
 * Manages a user's loans. Applying checks the input, allows at most one active loan and needs an
 * owned card; it then stores the loan, credits the card and logs a disbursement. Repaying runs in
 * one database transaction: it takes exactly one monthly payment from an owned card, logs it and
 * records the month through loanRepo.repay. toResponse derives the remaining amount and the next
 * due date from the count of paid months.
 */
package uz.gita.banking.services

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus
import org.jetbrains.exposed.sql.transactions.transaction
import uz.gita.banking.models.responses.LoanResponse
import uz.gita.banking.repository.CardRepository
import uz.gita.banking.repository.LoanEntity
import uz.gita.banking.repository.LoanRepository
import uz.gita.banking.repository.TransactionRepository
import uz.gita.banking.utils.AppException

class LoanService(
    private val loanRepo: LoanRepository,
    private val cardRepo: CardRepository,
    private val txRepo: TransactionRepository,
) {
    fun getLoans(userId: UUID) = loanRepo.findByUser(userId).map { it.toResponse() }

    fun applyForLoan(userId: UUID, amount: Double, termMonths: Int, cardId: UUID): LoanResponse {
        if (amount <= 0 || termMonths <= 0)
            throw AppException("VALIDATION_ERROR", "Amount and term must be positive", 400)
        if (loanRepo.hasActiveLoan(userId))
            throw AppException("LOAN_ALREADY_ACTIVE", "You already have an active loan", 400)

        val card = cardRepo.findByIdAndUser(cardId, userId)
            ?: throw AppException("CARD_NOT_FOUND", "Card not found", 404)

        // Going through toString keeps the decimal the double prints as, e.g. 0.1 stays 0.1 rather
        // than its long binary expansion.
        val amountBD     = BigDecimal(amount.toString())
        // The interest term is divided with Kotlin's / operator, which keeps the dividend's scale
        // and rounds half-even.
        val interestRate = BigDecimal("15.00")
        // The rate is yearly: simple interest over the term, paid back in equal monthly parts
        val total        = amountBD + amountBD * interestRate * BigDecimal(termMonths) / BigDecimal(1200)
        // Example: 1000 over 12 months gives 1000 + 1000*15*12/1200 = 1150. Then 1150/12 = 95.8333
        // rounds up to 95.84, so twelve payments (1150.08) never fall below the total.
        val monthly      = total.divide(BigDecimal(termMonths), 2, RoundingMode.CEILING)

        val loan = loanRepo.create(userId, cardId, amountBD, interestRate, termMonths, monthly)

        // Credit loan amount to card
        cardRepo.addToBalance(card.id, amountBD)
        // The source card is null and the target is the credited card; the description carries the
        // new loan's id.
        txRepo.create(
            null, card.id, amountBD,
            type = "LOAN_DISBURSEMENT",
            description = "Loan disbursement #${loan.id}",
        )

        return loan.toResponse()
    }

    // One transaction: the loan and card rows stay locked from their reads until the month is recorded
    fun repayLoan(userId: UUID, loanId: UUID, cardId: UUID, amount: Double): Unit = transaction {
        val loan = loanRepo.findById(loanId)
            ?: throw AppException("LOAN_NOT_FOUND", "Loan not found", 404)

        // Ownership is checked against the loan's own user, so naming another user's loan gives
        // 403 rather than 404.
        if (loan.userId != userId)
            throw AppException("FORBIDDEN", "Forbidden", 403)

        if (loan.status != "ACTIVE")
            throw AppException("LOAN_NOT_ACTIVE", "Loan is not active", 400)

        val card = cardRepo.findByIdAndUser(cardId, userId)
            ?: throw AppException("CARD_NOT_FOUND", "Card not found", 404)

        val amountBD = BigDecimal(amount.toString())
        // compareTo ignores scale, so 95.84 matches a stored 95.840, while any larger or smaller
        // amount is refused.
        if (amountBD.compareTo(loan.monthlyPayment) != 0)
            throw AppException("VALIDATION_ERROR", "Amount must equal the monthly payment", 400)
        if (card.balance < amountBD)
            throw AppException("INSUFFICIENT_BALANCE", "Insufficient balance", 400)

        // The new balance is computed from the balance read above and written whole, e.g. 200.00
        // minus 95.84 stores 104.16.
        cardRepo.updateBalance(card.id, card.balance.subtract(amountBD))
        txRepo.create(
            card.id, null, amountBD,
            type = "LOAN_REPAYMENT",
            description = "Loan repayment #$loanId",
        )

        // This step is reached only after the debit and its record have been written.
        loanRepo.repay(loanId)
    }

    private fun LoanEntity.toResponse(): LoanResponse {
        // Unpaid months are floored at zero: 12 months with 3 paid at 95.84 leaves 9 × 95.84 =
        // 862.56.
        val remaining = (termMonths - paidMonths).coerceAtLeast(0) * monthlyPayment.toDouble()
        // Due dates count from disbursement, or from creation when that is unset. With none paid
        // the next one is a month later, and after 2 paid it is three months later.
        val nextDue   = (disbursedAt ?: createdAt).date.plus(paidMonths + 1, DateTimeUnit.MONTH)
        return LoanResponse(
            id               = id.toString(),
            amount           = amount.toDouble(),
            remainingAmount  = remaining,
            monthlyPayment   = monthlyPayment.toDouble(),
            termMonths       = termMonths,
            nextPaymentDate  = nextDue.toString(),
            status           = status,
        )
    }
}
