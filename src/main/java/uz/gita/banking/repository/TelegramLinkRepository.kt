/*
 * Keeps a two-way mapping between phone numbers and Telegram chat ids in the TelegramLinksTable
 * table. link writes or replaces the pair for each phone, and the two finders look it up from
 * either side.
 */
package uz.gita.banking.repository

import kotlinx.datetime.Clock
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.statements.UpsertStatement
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.upsert
import uz.gita.banking.models.tables.TelegramLinksTable

class TelegramLinkRepository {

    fun findChatId(phone: String): Long? = transaction {
        TelegramLinksTable.selectAll()
            .where { TelegramLinksTable.phone eq phone }
            .singleOrNull()
            ?.get(TelegramLinksTable.chatId)
    }

    /**
     * chatId is not the upsert key, so one chat can be linked to several phones, and then
     * singleOrNull returns null.
     */
    fun findPhone(chatId: Long): String? = transaction {
        TelegramLinksTable.selectAll()
            .where { TelegramLinksTable.chatId eq chatId }
            .singleOrNull()
            ?.get(TelegramLinksTable.phone)
    }

    // Phone is the conflict key, so relinking a phone replaces its chat id
    fun link(phone: String, chatId: Long): UpsertStatement<Long> = transaction {
        TelegramLinksTable.upsert(TelegramLinksTable.phone) {
            it[TelegramLinksTable.phone]    = phone
            it[TelegramLinksTable.chatId]   = chatId
            // linkedAt is reset on every relink, not only on the first link.
            it[TelegramLinksTable.linkedAt] = Clock.System.now()
        }
    }
}
