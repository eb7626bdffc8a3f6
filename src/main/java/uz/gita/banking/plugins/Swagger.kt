/*
 * Publishes two OpenAPI specs from the classpath, each as a Swagger UI page and a raw YAML route.
 * The raw routes reread their resource on every request and rewrite its top-level servers block to
 * the configured server URL, so the page's requests go to that host. Each swaggerUI call is given
 * the spec as loaded once at startup.
 */
package uz.gita.banking.plugins

import io.ktor.http.ContentType
import io.ktor.server.application.Application
import io.ktor.server.application.log
import io.ktor.server.plugins.swagger.swaggerUI
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing

fun Application.configureSwagger() {
    // Falls back to "http://localhost:8080" when swagger.serverUrl is not set
    val serverUrl = environment.config.propertyOrNull("swagger.serverUrl")?.getString()
        ?: "http://localhost:8080"

    // Captured once and shared by the spec handlers below
    val classLoader = environment.classLoader

    // Classpath resource paths with no leading slash, as getResourceAsStream on a ClassLoader
    // expects.
    val instructorSpec = "openapi/documentation.yaml"
    val studentsSpec = "openapi/student-documentation.yaml"

    log.info("Full docs  : $serverUrl/swagger  (instructor)")
    log.info("Student docs: $serverUrl/docs    (students)")

    routing {
        // Serve the raw YAML files with the servers block pointing at serverUrl.
        get("/openapi/documentation.yaml") {
            // The spec is rebuilt per request, so caching is disabled to make browsers fetch the
            // current servers URL.
            call.response.header("Cache-Control", "no-cache, no-store, must-revalidate")
            call.response.header("Pragma", "no-cache")
            call.respondText(
                patchServers(loadSpec(instructorSpec, classLoader), serverUrl),
                ContentType.Text.Plain
            )
        }
        get("/openapi/student-documentation.yaml") {
            call.response.header("Cache-Control", "no-cache, no-store, must-revalidate")
            call.response.header("Pragma", "no-cache")
            call.respondText(
                patchServers(loadSpec(studentsSpec, classLoader), serverUrl),
                ContentType.Text.Plain
            )
        }

        // /swagger → full spec — for instructor
        swaggerUI("swagger", "/openapi/documentation.yaml", loadSpec(instructorSpec, classLoader))

        // /docs → student spec — for students
        swaggerUI("docs", "/openapi/student-documentation.yaml", loadSpec(studentsSpec, classLoader))
    }
}

/**
 * Throws IllegalStateException when the resource is missing; the swaggerUI calls run this during
 * configuration, so a missing file stops startup.
 */
private fun loadSpec(resourcePath: String, classLoader: ClassLoader): String =
    classLoader.getResourceAsStream(resourcePath)?.bufferedReader()?.use { it.readText() }
        ?: error("$resourcePath not found in classpath")

// Replaces an existing top-level servers block, or appends one, so it points at serverUrl
private fun patchServers(spec: String, serverUrl: String): String {
    val serversBlock = "\nservers:\n  - url: $serverUrl\n"
    val lines = spec.lines()
    // Only an unindented "servers:" line matches, because trimEnd keeps leading spaces.
    val serversIdx = lines.indexOfFirst { it.trimEnd() == "servers:" }

    return if (serversIdx != -1) {
        val nextTopLevel = lines.drop(serversIdx + 1)
            .indexOfFirst { it.isNotBlank() && !it[0].isWhitespace() }
        val blockEnd = if (nextTopLevel == -1) lines.size else serversIdx + 1 + nextTopLevel
        (lines.take(serversIdx) + listOf("servers:", "  - url: $serverUrl") + lines.drop(blockEnd))
            .joinToString("\n")
    } else {
        // The leading newline keeps the appended block off the spec's last line when the spec has
        // no trailing newline.
        spec + serversBlock
    }
}
