/*
 * Moves money between cards in two calls. transfer validates the source card, the recipient and
 * the amount, then parks a PendingTransfer under a random confirm token. confirmPin or confirmOtp
 * later checks the PIN or OTP of the user who started it and hands the token to execute. Only the
 * in-memory pending map links the two calls, so a token works only in the process that issued it
 * and only until its expiresAt. execute rechecks the source card inside one Exposed transaction,
 * because its balance may have changed in between. checkCard is a separate lookup that shows a
 * masked recipient before a transfer.
 */
package uz.gita.banking.services

import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.exposed.sql.transactions.transaction
import uz.gita.banking.config.OtpConfig
import uz.gita.banking.config.TransferConfig
import uz.gita.banking.models.responses.CheckCardResponse
import uz.gita.banking.models.responses.TransferResponse
import uz.gita.banking.repository.CardRepository
import uz.gita.banking.repository.OtpRepository
import uz.gita.banking.repository.TransactionRepository
import uz.gita.banking.repository.UserRepository
import uz.gita.banking.security.PasswordService
import uz.gita.banking.utils.AppException

/**
 * Card-to-card transfers in two steps: [transfer] checks and holds the transfer under a one-time
 * confirm token; [confirmPin] or [confirmOtp] moves the money.
 */
class TransferService(
    private val cardRepository: CardRepository,
    private val transactionRepository: TransactionRepository,
    private val userRepository: UserRepository,
    private val otpRepository: OtpRepository,
    private val transferConfig: TransferConfig,
    private val otpConfig: OtpConfig,
) {
    /**
     * Created here rather than injected; it checks with bcrypt, and verify answers false on a
     * malformed hash instead of throwing.
     */
    private val passwordService = PasswordService()

    /**
     * What a confirm step needs to carry out the transfer. It holds ids rather than card rows, so
     * execute reloads the source card, and the amount is already a BigDecimal.
     */
    private data class PendingTransfer(
        val userId: UUID,
        val fromCardId: UUID,
        val toCardId: UUID,
        val amount: BigDecimal,
        val description: String?,
        val expiresAt: Instant,
    )

    /**
     * Maps each confirm token to its pending transfer. It is concurrent so that parallel requests
     * can read and remove entries. An expired entry is dropped when it is next presented to
     * pendingTransfer.
     */
    private val pending = ConcurrentHashMap<String, PendingTransfer>()

    fun checkCard(cardNumber: String): CheckCardResponse {
        val card = cardRepository.findByNumber(cardNumber)
            ?: throw AppException("CARD_NUMBER_NOT_FOUND", "Card not found", 404)
        // Shows the first and last four digits, so 1111222233334444 becomes 1111 **** **** 4444;
        // the holder's name is returned in full.
        return CheckCardResponse(
            cardNumber = card.cardNumber.take(4) + " **** **** " + card.cardNumber.takeLast(4),
            holderName = card.cardholderName,
            cardType = card.cardType,
        )
    }

    fun transfer(userId: UUID, fromCardId: UUID, toCardNumber: String, amount: Double, description: String?): TransferResponse {
        // Looked up by both id and user, so a card that exists but belongs to someone else is
        // reported the same as a missing one.
        val from = cardRepository.findByIdAndUser(fromCardId, userId)
            ?: throw AppException("CARD_NOT_FOUND", "Card not found or does not belong to you", 404)
        if (from.isBlocked)
            throw AppException("CARD_BLOCKED", "Card is blocked", 400)
        val today = Clock.System.now().toLocalDateTime(TimeZone.UTC)
        // Compares year*12+month as a month count, so a card stays usable through its whole expiry
        // month. Expiry month 12 of year Y gives 12Y+12. In that month today is also 12Y+12 and
        // the card passes; January of Y+1 gives 12Y+13 and it is expired. The month is taken in
        // UTC.
        if (from.expiryYear * 12 + from.expiryMonth < today.year * 12 + today.monthNumber)
            throw AppException("CARD_EXPIRED", "Card has expired", 400)

        val to = cardRepository.findByNumber(toCardNumber)
            ?: throw AppException("CARD_NUMBER_NOT_FOUND", "Recipient card not found", 404)
        // Compared after the lookup by number, so sending to the source card's own number is
        // caught too.
        if (to.id == from.id)
            throw AppException("TRANSFER_SAME_CARD", "Cannot transfer to the same card", 400)

        // Goes through the Double's shortest decimal text, so 0.1 becomes exactly 0.1 rather than
        // the long binary expansion that BigDecimal(0.1) would give.
        val amountBD = BigDecimal(amount.toString())
        // Checked only after both cards resolve, so a bad card is reported ahead of a non-positive
        // amount.
        if (amountBD <= BigDecimal.ZERO)
            throw AppException("VALIDATION_ERROR", "Amount must be positive", 400)
        // BigDecimal's compareTo ignores scale, so a balance of 10.00 against an amount of 10.0
        // counts as equal and passes. Nothing is reserved here; execute checks the balance again.
        if (from.balance < amountBD)
            throw AppException("INSUFFICIENT_BALANCE", "Insufficient balance", 400)

        val token = UUID.randomUUID().toString()
        // With confirmTokenExpireMinutes at 5, a token issued at time t is accepted until t plus
        // five minutes.
        val expiresAt = Clock.System.now().plus(transferConfig.confirmTokenExpireMinutes, DateTimeUnit.MINUTE)
        pending[token] = PendingTransfer(userId, from.id, to.id, amountBD, description, expiresAt)
        // Echoes the caller's Double amount; no money has moved yet.
        return TransferResponse(status = "PENDING", amount = amount, confirmToken = token)
    }

    fun confirmPin(confirmToken: String, pin: String): TransferResponse {
        val transfer = pendingTransfer(confirmToken)
        // A user who has no PIN, or who is no longer found, gets PIN_NOT_SET either way.
        val pinHash = userRepository.findById(transfer.userId)?.pinCode
            ?: throw AppException("PIN_NOT_SET", "PIN is not set", 400)
        if (!passwordService.verify(pin, pinHash))
            throw AppException("INVALID_PIN", "Invalid PIN", 400)
        return execute(confirmToken)
    }

    /** Confirms with an OTP sent to the phone of the user who started the transfer. */
    fun confirmOtp(confirmToken: String, code: String): TransferResponse {
        // The token alone decides whose phone the OTP is looked up for.
        val transfer = pendingTransfer(confirmToken)
        val phone = userRepository.findById(transfer.userId)?.phoneNumber
            ?: throw AppException("USER_NOT_FOUND", "User not found", 404)
        // No OTP is sent here, so unless one is already on record for the phone the call fails
        // with INVALID_OTP.
        val otp = otpRepository.findLatestValid(phone)
            ?: throw AppException("INVALID_OTP", "No valid OTP found for this phone", 400)
        // The limit is checked before the code, so once attempts reaches maxAttempts even the
        // right code is refused. With maxAttempts at 3, three wrong codes make the fourth try get
        // OTP_MAX_ATTEMPTS.
        if (otp.attempts >= otpConfig.maxAttempts)
            throw AppException("OTP_MAX_ATTEMPTS", "Maximum OTP attempts exceeded", 429)
        if (otp.code != code) {
            // Only a mismatch counts as an attempt, and the pending transfer stays in place.
            otpRepository.incrementAttempts(otp.id)
            throw AppException("INVALID_OTP", "Invalid OTP code", 400)
        }
        // Marked used before execute, so the OTP is spent even if execute then fails on balance or
        // a blocked card.
        otpRepository.markUsed(otp.id)
        return execute(confirmToken)
    }

    /**
     * Reads without removing, so a failed PIN or OTP check leaves the token in place; only execute
     * takes it out.
     */
    private fun pendingTransfer(confirmToken: String): PendingTransfer {
        val transfer = pending[confirmToken]
            ?: throw AppException("CONFIRM_TOKEN_REQUIRED", "Unknown or already used confirm token", 400)
        // Expired only when expiresAt lies strictly before now.
        if (transfer.expiresAt < Clock.System.now()) {
            pending.remove(confirmToken)
            throw AppException("CONFIRM_TOKEN_EXPIRED", "Confirm token has expired", 400)
        }
        return transfer
    }

    // Debit, credit and record in one database transaction; the token is used up first
    private fun execute(confirmToken: String): TransferResponse {
        // remove is atomic on ConcurrentHashMap, so of two confirms racing on one token only one
        // gets the entry. The other sees CONFIRM_TOKEN_REQUIRED, even though pendingTransfer let
        // both through.
        val transfer = pending.remove(confirmToken)
            ?: throw AppException("CONFIRM_TOKEN_REQUIRED", "Unknown or already used confirm token", 400)
        // An AppException thrown inside makes Exposed roll back, so a refused transfer changes no
        // balance.
        val tx = transaction {
            // Reloaded because the balance and the blocked flag may have changed since transfer
            // was called.
            val from = cardRepository.findById(transfer.fromCardId)
                ?: throw AppException("CARD_NOT_FOUND", "Card not found", 404)
            if (from.isBlocked)
                throw AppException("CARD_BLOCKED", "Card is blocked", 400)
            if (from.balance < transfer.amount)
                throw AppException("INSUFFICIENT_BALANCE", "Insufficient balance", 400)
            // The debit is a negated addition. The credit adds the same amount to the recipient
            // with no currency conversion, and the record takes the sender card's currency.
            cardRepository.addToBalance(transfer.fromCardId, transfer.amount.negate())
            cardRepository.addToBalance(transfer.toCardId, transfer.amount)
            transactionRepository.create(
                fromCardId = transfer.fromCardId,
                toCardId = transfer.toCardId,
                amount = transfer.amount,
                currency = from.currency,
                type = "TRANSFER",
                description = transfer.description,
            )
        }
        // tx is the value that create returned inside the transaction, and its id becomes the
        // transactionId.
        return TransferResponse(status = "SUCCESS", amount = transfer.amount.toDouble(), transactionId = tx.id.toString())
    }
}
