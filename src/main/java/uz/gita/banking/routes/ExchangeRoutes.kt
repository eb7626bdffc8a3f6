/*
 * Registers a GET endpoint that answers with a fixed list of five currency rates, each with buy
 * and sell prices, wrapped by success and sent with status 200.
 */
package uz.gita.banking.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.datetime.Clock
import uz.gita.banking.models.responses.ExchangeRateResponse
import uz.gita.banking.models.responses.success

fun Route.exchangeRoutes() {

    // GET /api/v1/exchange/rates
    get("/api/v1/exchange/rates") {
        // Taken once per request, so all five rates share the same timestamp of when the request
        // was served.
        val ts = Clock.System.now().toString()
        val rates = listOf(
            ExchangeRateResponse("USD", buy = 12700.0, sell = 12750.0, updatedAt = ts),
            ExchangeRateResponse("EUR", buy = 13800.0, sell = 13860.0, updatedAt = ts),
            ExchangeRateResponse("RUB", buy = 137.0, sell = 138.5, updatedAt = ts),
            ExchangeRateResponse("GBP", buy = 16200.0, sell = 16280.0, updatedAt = ts),
            ExchangeRateResponse("CNY", buy = 1740.0, sell = 1755.0, updatedAt = ts),
        )
        call.respond(HttpStatusCode.OK, success(rates))
    }
}
