/*
 * Lists payment providers, optionally by category, and pays a provider from the user's card. A
 * payment checks the provider, card ownership, blocked state, a positive amount and enough
 * balance, in that order. It then writes the lowered balance and a PAYMENT record that links the
 * card and the provider. All of this runs inside one database transaction.
 */
package uz.gita.banking.services

import java.math.BigDecimal
import java.util.UUID
import org.jetbrains.exposed.sql.transactions.transaction
import uz.gita.banking.models.responses.ProviderResponse
import uz.gita.banking.repository.CardRepository
import uz.gita.banking.repository.PaymentProviderRepository
import uz.gita.banking.repository.TransactionRepository
import uz.gita.banking.utils.AppException

class PaymentService(
    private val providerRepo: PaymentProviderRepository,
    private val cardRepo: CardRepository,
    private val txRepo: TransactionRepository,
) {
    /**
     * The category, which may be null, goes straight to the repository; the mapping only turns the
     * id into a string.
     */
    fun getProviders(category: String?) = providerRepo.findAll(category).map {
        ProviderResponse(id = it.id.toString(), name = it.name, category = it.category, logoUrl = it.logoUrl)
    }

    // One transaction: the card row stays locked from its read until the payment is recorded
    fun makePayment(userId: UUID, providerId: UUID, cardId: UUID, amount: Double, account: String): Unit = transaction {
        val provider = providerRepo.findById(providerId)
            ?: throw AppException("PROVIDER_NOT_FOUND", "Payment provider not found", 404)

        val card = cardRepo.findByIdAndUser(cardId, userId)
            ?: throw AppException("CARD_NOT_FOUND", "Card not found or does not belong to you", 404)

        // A blocked card is refused before the amount is even parsed.
        if (card.isBlocked)
            throw AppException("CARD_BLOCKED", "Card is blocked", 400)

        val amountBD = BigDecimal(amount.toString())
        // Zero and negative amounts fail here, and a balance equal to the amount passes the next
        // check and ends at zero.
        if (amountBD <= BigDecimal.ZERO)
            throw AppException("VALIDATION_ERROR", "Amount must be positive", 400)
        if (card.balance < amountBD)
            throw AppException("INSUFFICIENT_BALANCE", "Insufficient balance", 400)

        // E.g. 100.00 less 30.5 stores 69.50; the transaction record has no target card and
        // carries the provider id instead.
        cardRepo.updateBalance(card.id, card.balance.subtract(amountBD))
        txRepo.create(
            fromCardId = card.id, toCardId = null, amount = amountBD,
            type = "PAYMENT",
            description = "Payment to ${provider.name} for $account",
            paymentProviderId = provider.id,
        )
    }
}
