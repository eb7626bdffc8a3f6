/*
 * Stand-in for the kotlin-telegram-bot library's entities: the parts of the Bot API's Update that
 * TelegramService reads, and the chat id and parse mode of sendMessage.
 */
package com.github.kotlintelegrambot.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Update(@SerialName("update_id") val updateId: Long, val message: Message? = null)

@Serializable
data class Message(@SerialName("message_id") val messageId: Long, val chat: Chat, val text: String? = null)

@Serializable
data class Chat(val id: Long)

sealed class ChatId {
    data class Id(val id: Long) : ChatId()

    companion object {
        fun fromId(id: Long): ChatId = Id(id)
    }
}

enum class ParseMode(val modeName: String) {
    MARKDOWN("Markdown"),
}
