/*
 * Sets up the server's HTTP routing by pulling the service layer from Koin and passing each
 * service to its route-group extension function. It also answers a fixed health check.
 * configureRouting must run after Koin is installed with these definitions.
 */
package uz.gita.banking.plugins

import io.ktor.server.application.Application
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import org.koin.ktor.ext.inject
import uz.gita.banking.repository.TransactionRepository
import uz.gita.banking.routes.adminRoutes
import uz.gita.banking.routes.cardRoutes
import uz.gita.banking.routes.exchangeRoutes
import uz.gita.banking.routes.imageRoutes
import uz.gita.banking.routes.kycRoutes
import uz.gita.banking.routes.loanRoutes
import uz.gita.banking.routes.paymentRoutes
import uz.gita.banking.routes.transferRoutes
import uz.gita.banking.routes.userRoutes
import uz.gita.banking.routes.auth.authRoutes
import uz.gita.banking.services.AdminService
import uz.gita.banking.services.AuthService
import uz.gita.banking.services.CardService
import uz.gita.banking.services.KycService
import uz.gita.banking.services.LoanService
import uz.gita.banking.services.PaymentService
import uz.gita.banking.services.TransferService
import uz.gita.banking.services.UserService

fun Application.configureRouting() {
    // Each `by inject` delegate resolves lazily, on first read; those reads happen inside the
    // routing block, so a missing Koin definition fails there.
    val authService     by inject<AuthService>()
    val userService     by inject<UserService>()
    val cardService     by inject<CardService>()
    val transferService by inject<TransferService>()
    val paymentService  by inject<PaymentService>()
    val kycService      by inject<KycService>()
    val loanService     by inject<LoanService>()
    val adminService    by inject<AdminService>()
    val txRepo          by inject<TransactionRepository>()

    routing {
        get("/health") {
            // Sending a Map needs a content-negotiation serializer installed on the application.
            call.respond(mapOf("status" to "ok", "service" to "mobile-banking-api"))
        }

        authRoutes(authService)
        // userRoutes takes the transaction repository directly, not a service.
        userRoutes(userService, txRepo)
        cardRoutes(cardService)
        transferRoutes(transferService)
        paymentRoutes(paymentService)
        // exchangeRoutes and imageRoutes are given no injected dependencies.
        exchangeRoutes()
        kycRoutes(kycService)
        loanRoutes(loanService)
        // adminRoutes is given KycService as well as AdminService.
        adminRoutes(adminService, kycService)
        imageRoutes()
    }
}
