package uz.gita.banking.di

import org.koin.dsl.module
import uz.gita.banking.config.AppConfig
import uz.gita.banking.config.JwtConfig
import uz.gita.banking.config.OtpConfig
import uz.gita.banking.config.TelegramConfig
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

    single { JwtService(get<JwtConfig>()) }

    // -----------------------------------------------------------------------
    // Repositories (all single: shared across all requests)
    // -----------------------------------------------------------------------
    single { UserRepository() }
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
        TelegramService(
            config = get<TelegramConfig>(),
            otpConfig = get<OtpConfig>(),
            telegramLinkRepository = get<TelegramLinkRepository>()
        )
    }

    // -----------------------------------------------------------------------
    // Business services
    // -----------------------------------------------------------------------
    single {
        AuthService(
            userRepository = get(),
            otpRepository = get(),
            tokenRepository = get(),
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
            kycRepository = get<KycRepository>()
        )
    }

    single { CardService(cardRepository = get()) }

    single {
        TransferService(
            cardRepository = get(),
            transactionRepository = get(),
            userRepository = get<UserRepository>(),
            otpRepository = get<OtpRepository>()
        )
    }

    single {
        PaymentService(
            paymentProviderRepository = get(),
            cardRepository = get(),
            transactionRepository = get<TransactionRepository>()
        )
    }

    single { KycService(kycRepository = get<KycRepository>()) }

    single {
        LoanService(
            loanRepository = get(),
            cardRepository = get(),
            transactionRepository = get<TransactionRepository>()
        )
    }

    single {
        AdminService(
            userRepository = get(),
            kycRepository = get(),
            cardRepository = get(),
            loanRepository = get(),
            transactionRepository = get<TransactionRepository>(),
            passwordService = get<PasswordService>()
        )
    }
}
