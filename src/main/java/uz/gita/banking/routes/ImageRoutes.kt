/*
 * Serves PNG images under /static for provider logos, card pictures and avatars, with the bytes
 * obtained from ImageGenerator.
 */
package uz.gita.banking.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import uz.gita.banking.utils.ImageGenerator

fun Route.imageRoutes() {

    // All static image routes under /static/
    route("/static") {

        // GET /static/logos/{name}
        get("/logos/{name}") {
            // Strips a trailing .png first and then a trailing .jpg, so visa.png and visa give the
            // same name; a.jpg.png becomes a, while a.png.jpg becomes a.png. A missing parameter
            // returns 400.
            val name = call.parameters["name"]
                ?.removeSuffix(".png")
                ?.removeSuffix(".jpg")
                ?: return@get call.respond(HttpStatusCode.BadRequest)

            val bytes    = ImageGenerator.providerLogo(name)
            // Always labelled PNG, even when the request path ended in .jpg.
            call.respondBytes(bytes, ContentType.Image.PNG)
        }

        // GET /static/cards/{type}
        get("/cards/{type}") {
            val type = call.parameters["type"]
                ?.removeSuffix(".png")
                ?.removeSuffix(".jpg")
                ?: return@get call.respond(HttpStatusCode.BadRequest)

            // Gets the same suffix stripping and 400 fallback as the logo route.
            val bytes = ImageGenerator.cardImage(type)
            call.respondBytes(bytes, ContentType.Image.PNG)
        }

        // GET /static/avatars/{name} - always serves the default avatar
        get("/avatars/{name}") {
            // The name parameter is ignored, so every avatar path gets the same image.
            val bytes = ImageGenerator.defaultAvatar()
            call.respondBytes(bytes, ContentType.Image.PNG)
        }
    }
}
