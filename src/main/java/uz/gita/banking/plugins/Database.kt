/*
 * Connects to the configured database at startup, creates any missing tables or columns, and seeds
 * bill-payment providers the first time. configureDatabase reads DatabaseConfig from Koin and
 * connects. It then runs schema creation and the seed in one transaction, so the seed always finds
 * its table in place.
 */
package uz.gita.banking.plugins

import io.ktor.server.application.Application
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.batchInsert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.koin.ktor.ext.inject
import uz.gita.banking.config.DatabaseConfig
import uz.gita.banking.models.tables.Cards
import uz.gita.banking.models.tables.KycDocuments
import uz.gita.banking.models.tables.Loans
import uz.gita.banking.models.tables.OtpCodes
import uz.gita.banking.models.tables.PaymentProviders
import uz.gita.banking.models.tables.RefreshTokens
import uz.gita.banking.models.tables.TelegramLinksTable
import uz.gita.banking.models.tables.Transactions
import uz.gita.banking.models.tables.Users

// name, category, logo key (the names ImageGenerator draws), account field
private val PROVIDERS = listOf(
    listOf("Beeline", "MOBILE", "beeline", "phone"),
    listOf("Ucell", "MOBILE", "ucell", "phone"),
    listOf("UMS", "MOBILE", "ums", "phone"),
    listOf("Humans", "MOBILE", "humans", "phone"),
    listOf("Uztelecom", "INTERNET", "uztelecom", "account"),
    listOf("Sarkor Telecom", "INTERNET", "sarkor-telecom", "account"),
    listOf("Gaskomat", "UTILITIES", "gaskomat", "account"),
    listOf("Electricity", "UTILITIES", "electricity", "account"),
)

fun Application.configureDatabase() {
    val config by inject<DatabaseConfig>()
    Database.connect(url = config.url, driver = config.driver, user = config.user, password = config.password)

    transaction {
        // Only adds what is missing, so existing rows survive a restart.
        SchemaUtils.createMissingTablesAndColumns(
            Users, Cards, Transactions, PaymentProviders, KycDocuments, Loans, OtpCodes, RefreshTokens, TelegramLinksTable
        )
        // Seeds only an empty table, so a restart does not insert the list again.
        if (PaymentProviders.selectAll().empty()) {
            // Each entry is a four-item list, destructured by position into name, category, logo
            // key and account field.
            PaymentProviders.batchInsert(PROVIDERS) { (name, category, key, field) ->
                this[PaymentProviders.name] = name
                this[PaymentProviders.category] = category
                // A key such as electricity becomes /static/logos/electricity.png.
                this[PaymentProviders.logoUrl] = "/static/logos/$key.png"
                // For the field phone this stores [{"name":"phone","required":true}].
                this[PaymentProviders.fieldsJson] = """[{"name":"$field","required":true}]"""
            }
        }
    }
}
