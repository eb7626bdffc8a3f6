/*
 * Registers with Koin the security helpers, repositories, Telegram service and business services,
 * each as a single shared instance built the first time it is requested. Configuration objects are
 * not built here: each constructor pulls them from the same container through get(), so the
 * container must also supply those config types. Declaration order does not matter, because each
 * get() is resolved when the singleton that needs it is first created, not when the module loads.
 */
package uz.gita.banking.di

import org.koin.dsl.module
import uz.gita.banking.config.AppConfig
import uz.gita.banking.config.JwtConfig
import uz.gita.banking.config.OtpConfig
import uz.gita.banking.config.TelegramConfig
import uz.gita.banking.config.TransferConfig
import uz.gita.banking.repository.CardRepository
import uz.gita.banking.repository.KycRepository
import uz.gita.banking.repository.LoanRepository
import uz.gita.banking.repository.OtpRepository
import uz.gita.banking.repository.PaymentProviderRepository
import uz.gita.banking.repository.TelegramLinkRepository
import uz.gita.banking.repository.TokenRepository
import uz.gita.banking.repository.TransactionRepository
import uz.gita.banking.repository.UserRepository
import uz.gita.banking.security.JwtService
import uz.gita.banking.security.PasswordService
import uz.gita.banking.services.AdminService
import uz.gita.banking.services.AuthService
import uz.gita.banking.services.CardService
import uz.gita.banking.services.KycService
import uz.gita.banking.services.LoanService
import uz.gita.banking.services.PaymentService
import uz.gita.banking.services.TransferService
import uz.gita.banking.services.UserService
import uz.gita.banking.telegram.TelegramService

val appModule = module {
    // -----------------------------------------------------------------------
    // Security services
    // -----------------------------------------------------------------------
    single { PasswordService() }

    // JwtService gets the container's JwtConfig, the same instance AuthService receives, so both
    // see the same JWT settings.
    single { JwtService(get<JwtConfig>()) }

    // -----------------------------------------------------------------------
    // Repositories (all single: shared across all requests)
    // -----------------------------------------------------------------------
    single { UserRepository() }
    // Because every repository is a single, each service below that asks for one gets the same
    // object, and whatever data it holds is shared across those services.
    single { OtpRepository() }
    single { TokenRepository() }
    single { CardRepository() }
    single { TransactionRepository() }
    single { PaymentProviderRepository() }
    single { KycRepository() }
    single { LoanRepository() }
    single { TelegramLinkRepository() }

    // -----------------------------------------------------------------------
    // External services
    // -----------------------------------------------------------------------
    single {
        // Named arguments keep this wiring independent of constructor parameter order. Creating
        // AuthService triggers creation of this instance and, through it, of
        // TelegramLinkRepository.
        TelegramService(
            config = get<TelegramConfig>(),
            otpConfig = get<OtpConfig>(),
            linkRepo = get<TelegramLinkRepository>()
        )
    }

    // -----------------------------------------------------------------------
    // Business services
    // -----------------------------------------------------------------------
    single {
        // Untyped get() calls take their type from the constructor parameter. isDevelopment and
        // adminSecretKey are read once from AppConfig when AuthService is created, instead of
        // passing the whole config.
        AuthService(
            userRepo = get(),
            otpRepo = get(),
            tokenRepo = get(),
            jwtService = get(),
            otpConfig = get<OtpConfig>(),
            jwtConfig = get<JwtConfig>(),
            isDevelopment = get<AppConfig>().isDevelopment,
            adminSecretKey = get<AppConfig>().admin.secretKey,
            telegramService = get()
        )
    }

    single {
        UserService(
            userRepository = get(),
            kycRepository = get<KycRepository>(),
            cardRepository = get<CardRepository>()
        )
    }

    single { CardService(cardRepo = get()) }

    single {
        // TransferService shares the same OtpRepository that AuthService uses, and it also reads
        // TransferConfig and OtpConfig.
        TransferService(
            cardRepository = get(),
            transactionRepository = get(),
            userRepository = get<UserRepository>(),
            otpRepository = get<OtpRepository>(),
            transferConfig = get<TransferConfig>(),
            otpConfig = get<OtpConfig>()
        )
    }

    single {
        PaymentService(
            providerRepo = get(),
            cardRepo = get(),
            txRepo = get<TransactionRepository>()
        )
    }

    single { KycService(kycRepo = get<KycRepository>()) }

    single {
        // LoanService and PaymentService share one TransactionRepository with TransferService and
        // AdminService.
        LoanService(
            loanRepo = get(),
            cardRepo = get(),
            txRepo = get<TransactionRepository>()
        )
    }

    single {
        // AdminService is the only definition in this module that receives PasswordService.
        AdminService(
            userRepo = get(),
            kycRepo = get(),
            cardRepo = get(),
            loanRepo = get(),
            txRepo = get<TransactionRepository>(),
            passwordService = get<PasswordService>()
        )
    }
}
