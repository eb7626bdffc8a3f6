package uz.gita.banking.telegram

import com.github.kotlintelegrambot.Bot
import com.github.kotlintelegrambot.bot
import com.github.kotlintelegrambot.dispatch
import com.github.kotlintelegrambot.dispatcher.command
import com.github.kotlintelegrambot.dispatcher.text
import com.github.kotlintelegrambot.entities.ChatId
import com.github.kotlintelegrambot.entities.ParseMode
import org.slf4j.LoggerFactory
import uz.gita.banking.config.OtpConfig
import uz.gita.banking.config.TelegramConfig
import uz.gita.banking.repository.TelegramLinkRepository

/**
 * Telegram bot — OTP delivery.
 *
 * Flow:
 *  1. User sends their phone number to the bot        → bot links phone ↔ chatId
 *  2. OTP generated server-side                       → lookup chatId by phone → send OTP message
 *  3. If phone not linked yet                         → skip gracefully (user hasn't started bot)
 */
class TelegramService(
    private val config: TelegramConfig,
    private val otpConfig: OtpConfig,
    private val linkRepo: TelegramLinkRepository,
) {
    private val log = LoggerFactory.getLogger(TelegramService::class.java)

    // Matches optional +, then 9-15 digits
    private val PHONE_REGEX = Regex("^\\+?[0-9]{9,15}\$")

    /**
     * The token and API URL are read once, when the service is constructed. The handlers run
     * later, for each incoming update.
     */
    private val bot: Bot = bot {
        token = config.botToken
        apiUrl = config.apiUrl

        dispatch {
            command("start") {
                // Updates that carry no message, such as edited messages, are ignored without a
                // reply.
                val chatId = update.message?.chat?.id ?: return@command
                val existingPhone = linkRepo.findPhone(chatId)
                val text = if (existingPhone != null)
                    "✅ Your account is already linked to *$existingPhone*.\n\nSend a new phone number to re-link."
                else
                    "👋 *Welcome to Mobile Banking Bot!*\n\nSend your phone number to link your account and receive OTP codes.\n\nFormat: `+998901234567`"
                bot.sendMessage(
                    chatId = ChatId.fromId(chatId),
                    text = text,
                    parseMode = ParseMode.MARKDOWN,
                )
            }

            // Any plain-text message is treated as a phone number
            text {
                val chatId = update.message?.chat?.id ?: return@text
                val rawText = update.message?.text?.trim() ?: return@text
                // Strip spaces, dashes, parentheses
                val normalized = rawText
                    .replace(Regex("[\\s\\-()]"), "")
                    .let { if (it.startsWith("998") && !it.startsWith("+")) "+$it" else it }

                // Only numbers starting with 998 get a leading +. For example, "(90) 123-45-67"
                // becomes "901234567", passes the 9-digit minimum, and is stored without a plus
                // sign.
                if (!PHONE_REGEX.matches(normalized)) {
                    bot.sendMessage(
                        chatId = ChatId.fromId(chatId),
                        text = "❌ That doesn't look like a phone number.\n\nSend your number like: `+998901234567`",
                        parseMode = ParseMode.MARKDOWN,
                    )
                    return@text
                }

                // The link is keyed by the normalized string, so sendOtp finds this chat only when
                // it is given the phone in exactly this form.
                linkRepo.link(normalized, chatId)

                // After the regex check, normalized holds only an optional + and digits, so it
                // cannot break the Markdown formatting.
                bot.sendMessage(
                    chatId = ChatId.fromId(chatId),
                    text = "✅ Phone *$normalized* linked!\n\nYou'll receive your OTP codes here.",
                    parseMode = ParseMode.MARKDOWN,
                )
            }
        }
    }

    fun start() {
        log.info("Telegram bot starting: ${config.botUsername}")
        bot.startPolling()
    }

    fun stop() {
        log.info("Telegram bot stopping")
        bot.stopPolling()
    }

    /**
     * Look up the phone→chatId link and send OTP.
     * Returns `false` if the phone is not linked, `true` otherwise (send errors are ignored).
     */
    fun sendOtp(phone: String, code: String): Boolean {
        val chatId = linkRepo.findChatId(phone) ?: return false
        runCatching {
            bot.sendMessage(
                chatId = ChatId.fromId(chatId),
                text = "🔐 *Your OTP code:*\n\n`$code`\n\n⏱ Valid for ${otpConfig.expireMinutes} minutes.\n\n_Do not share this code with anyone._",
                parseMode = ParseMode.MARKDOWN,
            )
        }
        // True only means a linked chat was found. An exception from sending is discarded above,
        // so delivery is not confirmed.
        return true
    }
}
