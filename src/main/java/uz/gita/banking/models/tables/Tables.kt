/*
 * Exposed table definitions for the banking schema: users, their cards, money movements,
 * bill-payment providers, KYC documents, loans, one-time codes, refresh tokens and Telegram chat
 * links. Users is the hub. Cards, KYC documents, loans and refresh tokens point at it. Deleting a
 * user removes the last three with it, while cards are only detached. Creation times come from
 * nowUtc on the application side, so rows carry UTC times whatever zone the database uses.
 */
package uz.gita.banking.models.tables

import java.math.BigDecimal
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.exposed.sql.ReferenceOption
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.kotlin.datetime.datetime
import org.jetbrains.exposed.sql.kotlin.datetime.timestamp

/**
 * Current instant as a zone-less date-time in UTC. It is a client default, so the application
 * evaluates it on each insert, not the database.
 */
private fun nowUtc() = Clock.System.now().toLocalDateTime(TimeZone.UTC)

object Users : Table("users") {
    val id = uuid("id").autoGenerate()
    // Unique index: inserting a second row with the same phone fails.
    val phoneNumber = varchar("phone_number", 20).uniqueIndex()
    val fullName = varchar("full_name", 255).nullable()
    val telegramChatId = long("telegram_chat_id").nullable()
    val profilePhotoUrl = varchar("profile_photo_url", 500).nullable()
    val kycStatus = varchar("kyc_status", 20).default("PENDING")
    // Nullable; once set, AuthTest expects a bcrypt hash here rather than the PIN itself.
    val pinCode = varchar("pin_code", 100).nullable()
    val isActive = bool("is_active").default(true)
    val role = varchar("role", 20).default("USER")
    val createdAt = datetime("created_at").clientDefault { nowUtc() }
    val updatedAt = datetime("updated_at").clientDefault { nowUtc() }
    override val primaryKey = PrimaryKey(id)
}

object Cards : Table("cards") {
    val id = uuid("id").autoGenerate()
    /**
     * SET_NULL: deleting the user leaves the card with no owner, the same state as an admin-made
     * card not yet attached.
     */
    val ownerId = uuid("owner_id").references(Users.id, onDelete = ReferenceOption.SET_NULL).nullable()
    val cardNumber = varchar("card_number", 19).uniqueIndex()
    val cardholderName = varchar("cardholder_name", 100)
    val expiryMonth = integer("expiry_month")
    val expiryYear = integer("expiry_year")
    val cvvHash = varchar("cvv_hash", 100)
    /**
     * Two decimal places and up to 16 digits before the point; starts at zero.
     */
    val balance = decimal("balance", 18, 2).default(BigDecimal.ZERO)
    val currency = varchar("currency", 3).default("UZS")
    val colorHex = varchar("color_hex", 7).default("#1A1A2E")
    val isBlocked = bool("is_blocked").default(false)
    /**
     * A plain flag with no constraint here; CardTest expects that making one card main clears it
     * on the owner's other cards.
     */
    val isMain = bool("is_main").default(false)
    val cardType = varchar("card_type", 20)
    val createdAt = datetime("created_at").clientDefault { nowUtc() }
    override val primaryKey = PrimaryKey(id)
}

// Card ids are kept without a foreign key, so a removed card leaves its history and loans in place
object Transactions : Table("transactions") {
    val id = uuid("id").autoGenerate()
    val fromCardId = uuid("from_card_id").nullable()
    val toCardId = uuid("to_card_id").nullable()
    val amount = decimal("amount", 18, 2)
    val currency = varchar("currency", 3).default("UZS")
    val type = varchar("type", 30)
    val status = varchar("status", 20).default("SUCCESS")
    val description = text("description").nullable()
    val category = varchar("category", 50).nullable()
    val fee = decimal("fee", 18, 2).default(BigDecimal.ZERO)
    val paymentProviderId = uuid("payment_provider_id").nullable()
    val completedAt = datetime("completed_at").nullable()
    val createdAt = datetime("created_at").clientDefault { nowUtc() }
    override val primaryKey = PrimaryKey(id)
}

object PaymentProviders : Table("payment_providers") {
    val id = uuid("id").autoGenerate()
    val name = varchar("name", 100)
    val category = varchar("category", 50)
    val logoUrl = varchar("logo_url", 500).nullable()
    /**
     * JSON list of the input fields a provider needs, in the form seeded by configureDatabase.
     */
    val fieldsJson = text("fields_json")
    val isActive = bool("is_active").default(true)
    override val primaryKey = PrimaryKey(id)
}

object KycDocuments : Table("kyc_documents") {
    val id = uuid("id").autoGenerate()
    /**
     * Cascade: a user's KYC documents are removed with the user.
     */
    val userId = uuid("user_id").references(Users.id, onDelete = ReferenceOption.CASCADE)
    val documentType = varchar("document_type", 30)
    val fileUrl = text("file_url")
    val status = varchar("status", 20).default("PENDING")
    val reason = text("reason").nullable()
    val passportSeries = text("passport_series").nullable()
    val passportNumber = text("passport_number").nullable()
    val birthDate = text("birth_date").nullable()
    val createdAt = datetime("created_at").clientDefault { nowUtc() }
    override val primaryKey = PrimaryKey(id)
}

object Loans : Table("loans") {
    val id = uuid("id").autoGenerate()
    val userId = uuid("user_id").references(Users.id, onDelete = ReferenceOption.CASCADE)
    val cardId = uuid("card_id")
    val amount = decimal("amount", 18, 2)
    /**
     * Precision 5, scale 2: a rate of at most 999.99.
     */
    val interestRate = decimal("interest_rate", 5, 2)
    val termMonths = integer("term_months")
    val monthlyPayment = decimal("monthly_payment", 18, 2)
    /**
     * Counts repaid months; KycLoanTest expects status PAID after termMonths repayments.
     */
    val paidMonths = integer("paid_months").default(0)
    val status = varchar("status", 20).default("ACTIVE")
    val disbursedAt = datetime("disbursed_at").nullable()
    val createdAt = datetime("created_at").clientDefault { nowUtc() }
    override val primaryKey = PrimaryKey(id)
}

object OtpCodes : Table("otp_codes") {
    /**
     * An integer sequence rather than a UUID. The phone index is not unique, so one number can
     * have several codes.
     */
    val id = integer("id").autoIncrement()
    val phoneNumber = varchar("phone_number", 20).index()
    val code = varchar("code", 10)
    val expiresAt = datetime("expires_at")
    /**
     * Wrong-code counter; AuthTest expects the try after three wrong ones to be refused.
     */
    val attempts = integer("attempts").default(0)
    val isUsed = bool("is_used").default(false)
    val createdAt = datetime("created_at").clientDefault { nowUtc() }
    override val primaryKey = PrimaryKey(id)
}

object RefreshTokens : Table("refresh_tokens") {
    val id = uuid("id").autoGenerate()
    val userId = uuid("user_id").references(Users.id, onDelete = ReferenceOption.CASCADE)
    /**
     * Only a hash of the token is kept, at most 64 characters, and the unique index lets a hash
     * match one row at most.
     */
    val tokenHash = varchar("token_hash", 64).uniqueIndex()
    val deviceInfo = varchar("device_info", 255).nullable()
    val expiresAt = datetime("expires_at")
    val createdAt = datetime("created_at").clientDefault { nowUtc() }
    override val primaryKey = PrimaryKey(id)
}

object TelegramLinksTable : Table("telegram_links") {
    /**
     * The phone is the key, so a phone has at most one linked chat.
     */
    val phone = varchar("phone", 20)
    val chatId = long("chat_id")
    val linkedAt = timestamp("linked_at")
    override val primaryKey = PrimaryKey(phone)
}
