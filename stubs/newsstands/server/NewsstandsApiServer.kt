// Stand-in for the newsstand REST API that the app reaches through Retrofit (NewsstandsApi); that server
// cannot be had here. A small working server on loopback (the JDK's com.sun.net.httpserver): it answers
// the paths NewsstandsApi declares, computing each answer from the request and the data file
// newsstands-api.json beside it (newsstands, categories, publications, issues with tables of contents,
// users with their library). Sign-up and archiving change the data held in memory. One path more serves
// the reader SDK stand-in: an issue's file (GET issues/<id>/file, fileSize bytes).
package newsstands.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder

class NewsstandsApiServer(private val dataFile: File = File(DATA_FILE)) {
    private class HttpError(val code: Int, message: String) : Exception(message)
    private class Call(val path: List<String>, val query: Map<String, String>, val body: String)

    private val gson = Gson()
    private var data = load()
    private var server: HttpServer? = null
    private val routes = listOf<Triple<String, String, (Call) -> Any>>(
        Triple("GET", "projects/*/configuration", ::projectConfiguration),
        Triple("GET", "newsstands/*/emails/validation", ::validateEmail),
        Triple("POST", "newsstands/*/users", ::signUp),
        Triple("GET", "newsstands/*/publications/search", ::searchPublications),
        Triple("GET", "newsstands/*/stories/search", ::searchStories),
        Triple("GET", "newsstands/*/publications/*/issues", ::publicationIssues),
        Triple("GET", "projects/*/newsstands/associated", ::associatedNewsstand),
        Triple("GET", "countries/*/match", ::countryMatch),
        Triple("GET", "newsstands/*/publications/*", ::publication),
        Triple("GET", "newsstands/*/issues/*/toc", ::toc),
        Triple("GET", "newsstands/*/issues/*", ::issue),
        Triple("GET", "newsstands", ::newsstands),
        Triple("GET", "newsstands/*/compact-lists/*", ::compactList),
        Triple("GET", "newsstands/*/storefront", ::storefront),
        Triple("GET", "newsstands/*/products/*/price", ::productPrice),
        Triple("GET", "country-restrictions/*/publications/*", ::countryRestrictions),
        Triple("GET", "newsstands/*/users/*/library", ::library),
        Triple("GET", "newsstands/*/categories", ::categories),
        Triple("PUT", "library/archived", { call -> setArchived(call, ARCHIVED) }),
        Triple("DELETE", "library/archived", { call -> setArchived(call, ACTIVE) }),
        Triple("GET", "issues/*/file", ::issueFile)
    )

    /** Serves under the base URL's path on its port (loopback only); returns this server. */
    fun start(baseUrl: String): NewsstandsApiServer {
        val url = URI(baseUrl)
        val http = HttpServer.create(InetSocketAddress(url.host, url.port), 0)
        http.createContext(url.path.ifEmpty { "/" }) { exchange -> handle(exchange, url.path) }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Drops every change (sign-ups, archiving) and reads the data file again. */
    fun reset() {
        data = load()
    }

    private fun load() = JsonParser.parseString(dataFile.readText()).asJsonObject

    private fun handle(exchange: HttpExchange, basePath: String) {
        val (code, answer) = try {
            val path = exchange.requestURI.rawPath.removePrefix(basePath).trim('/')
            val parts = path.split('/').map { URLDecoder.decode(it, "UTF-8") }
            val route = routes.firstOrNull { (method, pattern, _) ->
                val p = pattern.split('/')
                method == exchange.requestMethod && p.size == parts.size && p.indices.all { p[it] == "*" || p[it] == parts[it] }
            } ?: throw HttpError(404, "No such endpoint: ${exchange.requestMethod} $path")
            val pattern = route.second.split('/')
            val args = parts.filterIndexed { i, _ -> pattern[i] == "*" }
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            200 to route.third(Call(args, query(exchange.requestURI.rawQuery), body))
        } catch (e: HttpError) {
            e.code to mapOf("message" to e.message)
        } catch (e: RuntimeException) {
            400 to mapOf("message" to (e.message ?: e.toString()))
        }
        val bytes = answer as? ByteArray ?: gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (answer is ByteArray) "application/pdf" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.contains('=') }.associate {
        val (k, v) = it.split('=', limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    // ---------------------------------------------------------------------------------- data

    private fun list(name: String) = data.getAsJsonArray(name).map { it.asJsonObject }
    private fun JsonObject.int(name: String) = get(name).asInt
    private fun JsonObject.str(name: String) = get(name).asString
    private fun Call.int(name: String) = query[name]?.toInt() ?: throw HttpError(400, "Missing parameter $name")
    private fun Call.page(): Pair<Int, Int> = int("page") to int("page_limit")

    private fun newsstand(id: Int) = list("newsstands").firstOrNull { it.int("id") == id } ?: throw HttpError(404, "Unknown newsstand $id")
    private fun publicationsOf(newsstandId: Int) = list("publications").filter { it.int("newsstandId") == newsstand(newsstandId).int("id") }
    private fun publicationById(id: Int) = list("publications").firstOrNull { it.int("id") == id } ?: throw HttpError(404, "Unknown publication $id")
    private fun issuesOf(publication: JsonObject) = list("issues").filter { it.int("publicationId") == publication.int("id") }
    private fun issueById(newsstandId: Int, id: Int) = publicationsOf(newsstandId).flatMap { issuesOf(it) }.firstOrNull { it.int("id") == id }
        ?: throw HttpError(404, "Unknown issue $id")

    private fun <T> List<T>.paged(page: Int, limit: Int) = drop((page - 1).coerceAtLeast(0) * limit).take(limit)

    /** "name" ascending, "-name" descending, on the answer's field (snake_case in the parameter). */
    private fun List<Map<String, Any?>>.sortedBy(sort: String?): List<Map<String, Any?>> {
        if (sort.isNullOrEmpty()) return this
        val field = sort.removePrefix("-").split('_').mapIndexed { i, w -> if (i == 0) w else w.replaceFirstChar { it.uppercase() } }
            .joinToString("")
        val ascending = sortedWith(compareBy { it[field] as Comparable<Any>? })
        return if (sort.startsWith("-")) ascending.reversed() else ascending
    }

    private fun issueAnswer(issue: JsonObject): Map<String, Any?> {
        val publication = publicationById(issue.int("publicationId"))
        return mapOf("id" to issue.int("id"), "name" to issue.str("name"), "publicationId" to publication.int("id"),
            "publicationName" to publication.str("name"), "coverDate" to issue.str("coverDate"))
    }

    private fun newsstandAnswer(n: JsonObject) = mapOf("id" to n.int("id"), "name" to n.str("name"),
        "localeCode" to n.str("localeCode"), "countryCode" to n.str("countryCode"),
        "requiresExplicitConsent" to n.get("requiresExplicitConsent").asBoolean)

    // ---------------------------------------------------------------------------- endpoints

    private fun projectConfiguration(call: Call): Any {
        val project = list("projects").firstOrNull { it.int("id") == call.path[0].toInt() } ?: throw HttpError(404, "Unknown project")
        return mapOf("id" to project.int("id"), "name" to project.str("name"), "defaultLocale" to project.str("defaultLocale"))
    }

    private fun usersOf(newsstandId: Int) = list("users").filter { it.int("newsstandId") == newsstandId }

    private fun validateEmail(call: Call): Any {
        val email = call.query["email"] ?: throw HttpError(400, "Missing parameter email")
        return mapOf("email" to email, "registered" to usersOf(call.path[0].toInt()).any { it.str("email").equals(email, true) })
    }

    private fun signUp(call: Call): Any {
        val newsstandId = newsstand(call.path[0].toInt()).int("id")
        val request = JsonParser.parseString(call.body).asJsonObject
        val email = request.get("email")?.asString.orEmpty()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw HttpError(400, "A valid e-mail address is required")
        if ((request.get("password")?.asString?.length ?: 0) < 6) throw HttpError(400, "The password is too short")
        if (usersOf(newsstandId).any { it.str("email").equals(email, true) }) {
            throw HttpError(409, "This e-mail address is already registered")
        }
        val id = (list("users").maxOfOrNull { it.get("id").asLong } ?: 0L) + 1
        val user = JsonObject().apply {
            addProperty("id", id)
            addProperty("newsstandId", newsstandId)
            addProperty("email", email)
            addProperty("password", request.get("password").asString)
            request.get("phone")?.let { add("phone", it) }
            add("library", JsonArray())
        }
        data.getAsJsonArray("users").add(user)
        return mapOf("userId" to id, "email" to email)
    }

    private fun searchPublications(call: Call): Any {
        val q = call.query["q"].orEmpty()
        val (page, limit) = call.page()
        val language = call.query["language_code"].orEmpty()
        val category = call.query["category_id"]?.toInt()
        val found = publicationsOf(call.path[0].toInt()).filter {
            it.str("name").contains(q, true) && (language.isEmpty() || it.str("languageCode") == language) &&
                (category == null || it.int("categoryId") == category)
        }.map {
            mapOf("id" to it.int("id"), "name" to it.str("name"), "categoryId" to it.int("categoryId"),
                "languageCode" to it.str("languageCode"), "relevance" to if (it.str("name").startsWith(q, true)) 2 else 1)
        }
        // by relevance, then by name
        val sorted = if (call.query["sort"] == "-relevance") found.sortedBy("name").sortedByDescending { it["relevance"] as Int } else found
        return sorted.paged(page, limit).map { it - "relevance" }
    }

    private fun searchStories(call: Call): Any {
        val q = call.query["q"].orEmpty()
        val (page, limit) = call.page()
        return publicationsOf(call.path[0].toInt()).flatMap { issuesOf(it) }.flatMap { issue ->
            issue.getAsJsonArray("toc").map { it.asJsonObject }.filter { it.str("title").contains(q, true) }.map {
                mapOf("id" to it.int("id"), "title" to it.str("title"), "page" to it.int("page"),
                    "issueId" to issue.int("id"), "publicationId" to issue.int("publicationId"))
            }
        }.paged(page, limit)
    }

    private fun publicationIssues(call: Call): Any {
        val publication = publicationsOf(call.path[0].toInt()).firstOrNull { it.int("id") == call.path[1].toInt() }
            ?: throw HttpError(404, "Unknown publication ${call.path[1]}")
        val (page, limit) = call.page()
        return issuesOf(publication).filter { it.int("issueType") == call.int("issue_type") }
            .map { mapOf("id" to it.int("id"), "name" to it.str("name"), "publicationId" to it.int("publicationId"), "coverDate" to it.str("coverDate")) }
            .sortedBy(call.query["sort"]).paged(page, limit)
    }

    /** The project's newsstand for the locale; else one for its language; else the project's default. */
    private fun associatedNewsstand(call: Call): Any {
        val project = list("projects").firstOrNull { it.int("id") == call.path[0].toInt() } ?: throw HttpError(404, "Unknown project")
        val locale = call.query["locale"].orEmpty()
        val all = list("newsstands").filter { it.int("projectId") == project.int("id") }
        val found = all.firstOrNull { it.str("localeCode") == locale }
            ?: all.firstOrNull { it.str("localeCode").substringBefore('_') == locale.substringBefore('_') }
            ?: all.first { it.str("localeCode") == project.str("defaultLocale") }
        return newsstandAnswer(found)
    }

    private fun countryMatch(call: Call): Any = list("newsstands")
        .filter { it.int("projectId") == call.int("project_id") && it.str("countryCode").equals(call.path[0], true) }
        .map { mapOf("countryCode" to it.str("countryCode"), "cydenexId" to it.int("id")) }

    private fun publication(call: Call): Any {
        val publication = publicationsOf(call.path[0].toInt()).firstOrNull { it.int("id") == call.path[1].toInt() }
            ?: throw HttpError(404, "Unknown publication ${call.path[1]}")
        return mapOf("id" to publication.int("id"), "name" to publication.str("name"), "categoryId" to publication.int("categoryId"),
            "productId" to publication.get("productId").asLong, "issueCount" to issuesOf(publication).size)
    }

    private fun toc(call: Call): Any {
        val issue = issueById(call.path[0].toInt(), call.path[1].toInt())
        return mapOf("issueId" to issue.int("id"), "articles" to issue.getAsJsonArray("toc"))
    }

    private fun issue(call: Call): Any = issueAnswer(issueById(call.path[0].toInt(), call.path[1].toInt()))

    private fun newsstands(call: Call): Any {
        val locale = call.query["locale"]
        val found = list("newsstands").filter { it.int("projectId") == call.int("project_id") && (locale == null || it.str("localeCode") == locale) }
            .take(call.int("page_limit"))
        return mapOf("count" to found.size, "results" to found.map { newsstandAnswer(it) })
    }

    /** "categories": one compact list per category, holding its publications' names. */
    private fun compactList(call: Call): Any {
        val newsstandId = call.path[0].toInt()
        if (call.path[1] != "categories") throw HttpError(404, "Unknown list ${call.path[1]}")
        val (page, limit) = call.page()
        val lists = list("categories").filter { it.int("newsstandId") == newsstandId }.map { category ->
            mapOf("code" to category.str("name"),
                "data" to publicationsOf(newsstandId).filter { it.int("categoryId") == category.int("id") }.map { it.str("name") }.sorted())
        }
        return mapOf("code" to call.path[1], "data" to lists.sortedBy((call.query["sort"] ?: "code").replace("name", "code")).paged(page, limit))
    }

    private fun storefront(call: Call): Any {
        val newsstandId = call.path[0].toInt()
        val latest = publicationsOf(newsstandId).flatMap { issuesOf(it) }.map { issueAnswer(it) }.sortedBy("-cover_date").take(5)
        return mapOf("cydenexId" to newsstandId, "platform" to call.query["platform"], "latestIssues" to latest)
    }

    private fun productPrice(call: Call): Any {
        val newsstand = newsstand(call.path[0].toInt())
        val productId = call.path[1].toLong()
        val publication = publicationsOf(newsstand.int("id")).firstOrNull { it.get("productId").asLong == productId }
            ?: throw HttpError(404, "Unknown product $productId")
        val quantity = call.int("quantity")
        val currency = call.query["display_currency_code"].orEmpty().ifEmpty { newsstand.str("currencyCode") }
        return mapOf("productId" to productId, "quantity" to quantity,
            "price" to Math.round(publication.get("price").asDouble * quantity * 100) / 100.0, "currencyCode" to currency)
    }

    private fun countryRestrictions(call: Call): Any {
        val publication = publicationById(call.path[1].toInt())
        val country = call.query["country_code"].orEmpty()
        return publication.getAsJsonArray("restrictedCountries").map { it.asString }.filter { it.equals(country, true) }
            .map { mapOf("publicationId" to publication.int("id"), "countryCode" to it, "restrictionType" to call.path[0].toInt()) }
    }

    /** The user's entitlements since from_date; an unknown user has none. */
    private fun library(call: Call): Any {
        val newsstandId = newsstand(call.path[0].toInt()).int("id")
        val user = usersOf(newsstandId).firstOrNull { it.get("id").asLong == call.path[1].toLong() } ?: return emptyList<Any>()
        val from = call.query["from_date"].orEmpty()
        val (page, limit) = call.page()
        return user.getAsJsonArray("library").map { it.asJsonObject }.filter { it.str("entitledAt") >= from }.map { entry ->
            val issue = issueAnswer(list("issues").first { it.int("id") == entry.int("issueId") })
            mapOf("issueId" to issue["id"], "publicationId" to issue["publicationId"], "name" to issue["name"],
                "publicationName" to issue["publicationName"], "state" to entry.int("state"),
                "isCheckout" to entry.get("isCheckout").asBoolean, "entitledAt" to entry.str("entitledAt"),
                "coverDate" to issue["coverDate"])
        }.sortedBy(call.query["sort"]).paged(page, limit)
    }

    private fun categories(call: Call): Any {
        val found = list("categories").filter { it.int("newsstandId") == newsstand(call.path[0].toInt()).int("id") }
            .map { mapOf("id" to it.int("id"), "name" to it.str("name")) }.sortedBy(call.query["sort"]).take(call.int("page_limit"))
        return mapOf("count" to found.size, "results" to found)
    }

    private fun setArchived(call: Call, state: Int): Any {
        return JsonParser.parseString(call.body).asJsonArray.map { it.asJsonObject }.mapNotNull { item ->
            val user = list("users").firstOrNull { it.get("id").asLong == item.get("userId").asLong } ?: throw HttpError(404, "Unknown user")
            val entry = user.getAsJsonArray("library").map { it.asJsonObject }.firstOrNull { it.int("issueId") == item.int("issueId") }
            entry?.addProperty("state", state)
            entry?.let { issueAnswer(list("issues").first { it.int("id") == item.int("issueId") }) }
        }
    }

    private fun issueFile(call: Call): Any {
        val issue = list("issues").firstOrNull { it.int("id") == call.path[0].toInt() } ?: throw HttpError(404, "Unknown issue")
        val header = "%PDF-1.4\n% ${issue.str("name")}\n".toByteArray()
        return ByteArray(issue.int("fileSize")) { i -> if (i < header.size) header[i] else (i % 251).toByte() }
    }

    companion object {
        const val DATA_FILE = "stubs/newsstands/server/newsstands-api.json"
        private const val ACTIVE = 0
        private const val ARCHIVED = 1

        /** Starts the server alone on the app's base-URL setting (api_base_url), given as argument or -Dapi.baseUrl. */
        @JvmStatic
        fun main(args: Array<String>) {
            val baseUrl = args.firstOrNull() ?: System.getProperty("api.baseUrl") ?: error("usage: NewsstandsApiServer <base URL> [data file]")
            NewsstandsApiServer(File(args.getOrElse(1) { DATA_FILE })).start(baseUrl)
            println("Newsstand API replacement serving $baseUrl")
        }
    }
}

