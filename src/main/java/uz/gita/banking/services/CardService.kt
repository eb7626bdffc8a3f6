/*
 * Serves a user's cards: it lists and fetches them, attaches an unowned card found by its number,
 * and detaches, blocks or marks one as main. Each per-card action first looks the card up by id
 * and user together. It turns a null result into a 404 before any repository change runs. Every
 * card returned passes through toResponse, which masks the number and formats the expiry date and
 * logo path.
 */
package uz.gita.banking.services

import java.util.UUID
import uz.gita.banking.models.responses.CardResponse
import uz.gita.banking.repository.CardEntity
import uz.gita.banking.repository.CardRepository
import uz.gita.banking.utils.AppException

class CardService(private val cardRepo: CardRepository) {

    fun getCards(userId: UUID) = cardRepo.findAllByUser(userId).map { it.toResponse() }

    fun getCard(userId: UUID, cardId: UUID): CardResponse =
        cardRepo.findByIdAndUser(cardId, userId)?.toResponse()
            ?: throw AppException("CARD_NOT_FOUND", "Card not found or does not belong to you", 404)

    /**
     * The card is found by its full number, not by id, and a missing number gives 404.
     */
    fun attachCard(userId: UUID, cardNumber: String): CardResponse {
        val card = cardRepo.findByNumber(cardNumber)
            ?: throw AppException("CARD_NUMBER_NOT_FOUND", "Card not found", 404)

        // A card that has any owner is refused with 400, so attaching the same number a second
        // time fails.
        if (card.ownerId != null)
            throw AppException("CARD_ALREADY_ATTACHED", "Card is already attached to an account", 400)

        return cardRepo.assignOwner(card.id, userId).toResponse()
    }

    /**
     * The lookup result is thrown away here and in blockCard and setMainCard; it only guards
     * ownership before the change.
     */
    fun detachCard(userId: UUID, cardId: UUID) {
        cardRepo.findByIdAndUser(cardId, userId)
            ?: throw AppException("CARD_NOT_FOUND", "Card not found or does not belong to you", 404)

        cardRepo.delete(cardId)
    }

    fun blockCard(userId: UUID, cardId: UUID) {
        cardRepo.findByIdAndUser(cardId, userId)
            ?: throw AppException("CARD_NOT_FOUND", "Card not found or does not belong to you", 404)

        cardRepo.setBlocked(cardId, true)
    }

    fun setMainCard(userId: UUID, cardId: UUID) {
        cardRepo.findByIdAndUser(cardId, userId)
            ?: throw AppException("CARD_NOT_FOUND", "Card not found or does not belong to you", 404)

        cardRepo.setMain(userId, cardId)
    }

    /**
     * The four-digit prefixes are tested before the one-digit ones, and a number that matches none
     * maps to UZCARD.
     */
    private fun detectCardType(cardNumber: String): String = when {
        cardNumber.startsWith("8600") -> "UZCARD"
        cardNumber.startsWith("9860") -> "HUMO"
        cardNumber.startsWith("4")    -> "VISA"
        cardNumber.startsWith("5")    -> "MASTERCARD"
        else                          -> "UZCARD"
    }

    /**
     * Only the first and last four digits are shown, e.g. 8600123412345678 becomes 8600 **** ****
     * 5678. Month 3 and year 27 give 03/27, but padStart never shortens, so a year of 2027 stays
     * 2027. The card type HUMO gives /static/cards/humo.png.
     */
    private fun CardEntity.toResponse() = CardResponse(
        id             = id.toString(),
        cardNumber     = cardNumber.take(4) + " **** **** " + cardNumber.takeLast(4),
        cardholderName = cardholderName,
        expiryDate     = "${expiryMonth.toString().padStart(2, '0')}/${expiryYear.toString().padStart(2, '0')}",
        balance        = balance.toDouble(),
        currency       = currency,
        isMain         = isMain,
        isBlocked      = isBlocked,
        cardType       = cardType,
        logoUrl        = "/static/cards/${cardType.lowercase()}.png",
    )
}
