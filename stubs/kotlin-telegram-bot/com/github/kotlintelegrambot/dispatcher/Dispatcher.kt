/*
 * Stand-in for the kotlin-telegram-bot library's dispatcher: hands each update to the matching
 * command handler ("/start" reaches command("start") only) or, for plain text, to the text handlers.
 */
package com.github.kotlintelegrambot.dispatcher

import com.github.kotlintelegrambot.Bot
import com.github.kotlintelegrambot.entities.Update
import org.slf4j.LoggerFactory

class HandlerEnvironment(val bot: Bot, val update: Update)

class Dispatcher {
    private val log = LoggerFactory.getLogger(Dispatcher::class.java)
    internal val commands = mutableMapOf<String, MutableList<HandlerEnvironment.() -> Unit>>()
    internal val texts = mutableListOf<HandlerEnvironment.() -> Unit>()

    internal fun handle(bot: Bot, update: Update) {
        val text = update.message?.text ?: return
        val handlers = if (text.startsWith("/"))
            commands[text.drop(1).substringBefore(' ').substringBefore('@')].orEmpty()
        else texts
        for (handler in handlers) {
            runCatching { HandlerEnvironment(bot, update).handler() }
                .onFailure { log.error("Telegram handler failed", it) }
        }
    }
}

fun Dispatcher.command(command: String, handler: HandlerEnvironment.() -> Unit) {
    commands.getOrPut(command) { mutableListOf() } += handler
}

fun Dispatcher.text(handler: HandlerEnvironment.() -> Unit) {
    texts += handler
}
