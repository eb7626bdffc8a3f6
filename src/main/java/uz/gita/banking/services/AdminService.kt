/*
 * Backs the admin endpoints that list, block, fund and create records across users, cards, loans
 * and transactions. Each list method turns a 1-based page into a row offset and asks a repository
 * for one page of rows plus the total count. It then maps each row to a response object, with
 * money as Double and timestamps as strings, and pairs the items with PaginationMeta. The block,
 * unblock and top-up methods first look up the target and throw a 404 AppException if it is
 * absent, and only then write. createCard generates a card number that the repository does not
 * already hold and a CVV, and stores only the CVV hash.
 */
package uz.gita.banking.services

import java.math.BigDecimal
import java.security.SecureRandom
import java.util.UUID
import kotlin.random.asKotlinRandom

import uz.gita.banking.models.responses.AdminCardResponse
import uz.gita.banking.models.responses.AdminLoanResponse
import uz.gita.banking.models.responses.AdminTransactionResponse
import uz.gita.banking.models.responses.AdminUserResponse
import uz.gita.banking.models.responses.PaginationMeta
import uz.gita.banking.repository.CardRepository
import uz.gita.banking.repository.KycRepository
import uz.gita.banking.repository.LoanRepository
import uz.gita.banking.repository.TransactionRepository
import uz.gita.banking.repository.UserRepository
import uz.gita.banking.security.PasswordService
import uz.gita.banking.utils.AppException

class AdminService(
    private val userRepo: UserRepository,
    private val kycRepo: KycRepository,
    private val cardRepo: CardRepository,
    private val loanRepo: LoanRepository,
    private val txRepo: TransactionRepository,
    private val passwordService: PasswordService,
) {

    fun listUsers(search: String?, page: Int, pageSize: Int): Pair<List<AdminUserResponse>, PaginationMeta> {
        // Pages start at 1, so page 3 with pageSize 20 skips 40 rows; the product is computed as
        // Int and widened afterwards.
        val offset = ((page - 1) * pageSize).toLong()
        val (users, total) = userRepo.findAll(search, pageSize, offset)
        // Rounds up so a partial last page counts: 45 rows at pageSize 20 gives 2.25, so 3 pages;
        // zero rows gives 0 pages.
        val totalPages = Math.ceil(total.toDouble() / pageSize).toInt()
        val items = users.map { u ->
            AdminUserResponse(
                id = u.id.toString(),
                phone = u.phoneNumber,
                fullName = u.fullName,
                isActive = u.isActive,
                kycVerified = kycRepo.isVerified(u.id),
                createdAt = u.createdAt.toString(),
            )
        }
        return Pair(items, PaginationMeta(page, pageSize, total, totalPages))
    }

    fun blockUser(userId: UUID) {
        // The found user is discarded; the lookup only turns an unknown id into a 404 instead of
        // passing it to setActive.
        userRepo.findById(userId) ?: throw AppException("USER_NOT_FOUND", "User not found", 404)
        userRepo.setActive(userId, false)
    }

    fun unblockUser(userId: UUID) {
        userRepo.findById(userId) ?: throw AppException("USER_NOT_FOUND", "User not found", 404)
        userRepo.setActive(userId, true)
    }

    /**
     * The userId and unowned filters go unchanged to the repository, which decides how they
     * combine.
     */
    fun listCards(page: Int, pageSize: Int, userId: UUID? = null, unowned: Boolean = false): Pair<List<AdminCardResponse>, PaginationMeta> {
        val offset = ((page - 1) * pageSize).toLong()
        val (cards, total) = cardRepo.findAllForAdmin(pageSize, offset, userId, unowned)
        val totalPages = Math.ceil(total.toDouble() / pageSize).toInt()
        val items = cards.map { c ->
            AdminCardResponse(
                id = c.id.toString(),
                ownerId = c.ownerId?.toString(),
                cardNumber = c.cardNumber,
                cardholderName = c.cardholderName,
                expiry = "%02d/%d".format(c.expiryMonth, c.expiryYear),
                balance = c.balance.toDouble(),
                currency = c.currency,
                cardType = c.cardType,
                isBlocked = c.isBlocked,
                createdAt = c.createdAt.toString(),
            )
        }
        return Pair(items, PaginationMeta(page, pageSize, total, totalPages))
    }

    fun listLoans(page: Int, pageSize: Int): Pair<List<AdminLoanResponse>, PaginationMeta> {
        val offset = ((page - 1) * pageSize).toLong()
        val (loans, total) = loanRepo.findAllForAdmin(pageSize, offset)
        val totalPages = Math.ceil(total.toDouble() / pageSize).toInt()
        val items = loans.map { l ->
            AdminLoanResponse(
                id = l.id.toString(),
                userId = l.userId.toString(),
                cardId = l.cardId.toString(),
                amount = l.amount.toDouble(),
                interestRate = l.interestRate.toDouble(),
                termMonths = l.termMonths,
                monthlyPayment = l.monthlyPayment.toDouble(),
                paidMonths = l.paidMonths,
                status = l.status,
                createdAt = l.createdAt.toString(),
            )
        }
        return Pair(items, PaginationMeta(page, pageSize, total, totalPages))
    }

    fun listTransactions(type: String?, status: String?, page: Int, pageSize: Int): Pair<List<AdminTransactionResponse>, PaginationMeta> {
        val offset = ((page - 1) * pageSize).toLong()
        val (txs, total) = txRepo.findAllForAdmin(type, status, pageSize, offset)
        val totalPages = Math.ceil(total.toDouble() / pageSize).toInt()
        val items = txs.map { t ->
            AdminTransactionResponse(
                id = t.id.toString(),
                fromCardId = t.fromCardId?.toString(),
                toCardId = t.toCardId?.toString(),
                amount = t.amount.toDouble(),
                currency = t.currency,
                type = t.type,
                status = t.status,
                description = t.description,
                createdAt = t.createdAt.toString(),
            )
        }
        return Pair(items, PaginationMeta(page, pageSize, total, totalPages))
    }

    fun topUpBalance(cardId: UUID, amount: Double): AdminCardResponse {
        // Checked first so a missing card yields 404; addToBalance returns the updated card, so
        // the response shows the new balance.
        cardRepo.findById(cardId) ?: throw AppException("CARD_NOT_FOUND", "Card not found", 404)
        // BigDecimal.valueOf uses the Double's shortest decimal string, so 0.1 is stored as 0.1
        // and not as its binary expansion.
        val card = cardRepo.addToBalance(cardId, BigDecimal.valueOf(amount))
        return AdminCardResponse(
            id = card.id.toString(),
            ownerId = card.ownerId?.toString(),
            cardNumber = card.cardNumber,
            cardholderName = card.cardholderName,
            expiry = "%02d/%d".format(card.expiryMonth, card.expiryYear),
            balance = card.balance.toDouble(),
            currency = card.currency,
            cardType = card.cardType,
            isBlocked = card.isBlocked,
            createdAt = card.createdAt.toString(),
        )
    }

    fun createCard(cardType: String, currency: String, userId: String?): AdminCardResponse {
        // A null userId leaves the card without an owner; a malformed string makes UUID.fromString
        // throw IllegalArgumentException.
        val ownerId = userId?.let { UUID.fromString(it) }

        // Generate unique card number
        var cardNumber: String
        // Twelve random digits after the four-digit prefix always make 16 digits; the loop repeats
        // until the repository has no card with that number.
        do {
            cardNumber = "8600" + (100000000000L..999999999999L).random().toString()
        } while (cardRepo.findByNumber(cardNumber) != null)

        // The three-digit CVV comes from SecureRandom; only its hash reaches the repository, and
        // the plain value is not returned.
        val cvv = (100..999).random(SecureRandom().asKotlinRandom()).toString()
        val cvvHash = passwordService.hash(cvv)

        // New cards always start at zero balance with a fixed cardholder name and expiry.
        val card = cardRepo.createCard(
            ownerId = ownerId,
            cardNumber = cardNumber,
            cardholderName = "BANKING DEMO",
            expiryMonth = 12,
            expiryYear = 2027,
            cvvHash = cvvHash,
            balance = BigDecimal.ZERO,
            currency = currency,
            cardType = cardType,
        )

        return AdminCardResponse(
            id = card.id.toString(),
            ownerId = card.ownerId?.toString(),
            cardNumber = card.cardNumber,
            cardholderName = card.cardholderName,
            expiry = "%02d/%d".format(card.expiryMonth, card.expiryYear),
            balance = card.balance.toDouble(),
            currency = card.currency,
            cardType = card.cardType,
            isBlocked = card.isBlocked,
            createdAt = card.createdAt.toString(),
        )
    }
}
