/*
 * Hands startup to Ktor's Netty EngineMain; the module function loads the app configuration once
 * and shares it through Koin with appModule. It then sets up status pages, plugins, security,
 * database, routes and Swagger in order, and ties the Telegram service to the server's lifetime.
 */
package uz.gita.banking

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.application.install
import io.ktor.server.netty.EngineMain
import kotlinx.coroutines.launch
import org.koin.dsl.module
import org.koin.ktor.ext.inject
import org.koin.ktor.plugin.Koin
import uz.gita.banking.config.AdminConfig
import uz.gita.banking.config.AppConfig
import uz.gita.banking.config.DatabaseConfig
import uz.gita.banking.config.JwtConfig
import uz.gita.banking.config.OtpConfig
import uz.gita.banking.config.TelegramConfig
import uz.gita.banking.config.TransferConfig
import uz.gita.banking.config.loadConfig
import uz.gita.banking.di.appModule
import uz.gita.banking.plugins.configureDatabase
import uz.gita.banking.plugins.configurePlugins
import uz.gita.banking.plugins.configureRouting
import uz.gita.banking.plugins.configureSecurity
import uz.gita.banking.plugins.configureStatusPages
import uz.gita.banking.plugins.configureSwagger
import uz.gita.banking.telegram.TelegramService

fun main(args: Array<String>) {
    EngineMain.main(args)
}

fun Application.module() {
    val appConfig = loadConfig()

    install(Koin) {
        modules(
            module {
                single<AppConfig> { appConfig }
                // Each config section is bound as its own type, all taken from the single
                // appConfig, so a consumer can depend on just the section it needs.
                single<JwtConfig> { appConfig.jwt }
                single<DatabaseConfig> { appConfig.database }
                single<TelegramConfig> { appConfig.telegram }
                single<OtpConfig> { appConfig.otp }
                single<TransferConfig> { appConfig.transfer }
                single<AdminConfig> { appConfig.admin }
            },
            appModule
        )
    }

    configureStatusPages()
    configurePlugins()
    configureSecurity()
    configureDatabase()
    configureRouting()
    configureSwagger()

    // Start the Telegram service in a background coroutine
    val telegramService: TelegramService by inject()
    // Launching in the application's scope lets module() return without waiting for start().
    launch { telegramService.start() }

    // Stop it when the application stops
    environment.monitor.subscribe(ApplicationStopped) {
        telegramService.stop()
    }
}
