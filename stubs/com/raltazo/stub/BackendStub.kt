// A stand-in for RaltaZo's backend, which can't be had. It serves every call of the app's WalletApi
// over HTTP on 127.0.0.1, in memory, from the requests it gets (nothing persists across runs):
// store catalog, searches, offer clicks, profiles per session, Google sign-in exchange, shopping
// lists, invites, favourites, suggestions, price alerts, app notifications, push tokens, feedback.
// Tests and the start example start it on a free port and store its baseUrl and apiKey in the
// app's settings.
//
// Google id tokens: the exchange accepts the tokens of the sign-in stand-in, in the form
// "stub-google:<email>:<display name>", and only when the stand-in was started with a Google
// client id (auth providers then report Google as configured).
package com.raltazo.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class BackendStub private constructor(
    val apiKey: String,
    val googleClientId: String?,
    sourceDelayMillis: Long,
) {
    private val gson = GsonBuilder().serializeNulls().create()
    private val lock = Any()
    private val clock = StubClock()
    private val catalog = StubCatalog.load()
    private val server: HttpServer = HttpServer.create()
    private val workers: ExecutorService = Executors.newCachedThreadPool { Thread(it, "backend-stub").apply { isDaemon = true } }
    private val sessions = HashMap<String, StubProfile>()
    private val shopping = StubShopping(catalog, clock, ::offerUrl)
    private val searches = StubSearches(catalog, lock, workers, sourceDelayMillis, ::offerUrl, ::imageUrl)
    private val clicks = ArrayList<Map<String, Any?>>()
    private val feedback = ArrayList<Map<String, Any?>>()
    private val pushTokens = ArrayList<MutableMap<String, Any?>>()

    /** The URL the app's settings take, ending in "/". */
    lateinit var baseUrl: String
        private set

    private fun bind(port: Int) {
        server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = workers
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}/"
    }

    fun stop() {
        server.stop(0)
        workers.shutdownNow()
        workers.awaitTermination(2, TimeUnit.SECONDS)
    }

    // ---- what tests read or change ----

    fun offerUrl(offerId: String): String = baseUrl + "offers/" + offerId

    /** Changes an offer's price in the catalog and evaluates every price alert again. */
    fun setOfferPrice(offerId: String, price: Double) = synchronized(lock) {
        (catalog.offer(offerId) ?: error("No offer $offerId")).price = price
        shopping.alerts.forEach(shopping::evaluate)
    }

    fun offerClicks(): List<Map<String, Any?>> = synchronized(lock) { clicks.toList() }
    fun feedbackReports(): List<Map<String, Any?>> = synchronized(lock) { feedback.toList() }
    fun pushTokens(): List<Map<String, Any?>> = synchronized(lock) { pushTokens.map { it.toMap() } }

    /** Every list with its members' e-mails and its items, as the list's owner sees it. */
    fun shoppingLists(): List<Map<String, Any?>> = synchronized(lock) {
        shopping.lists.values.map { shopping.detailJson(it, shopping.profiles.getValue(it.ownerId)) }
    }

    fun priceAlerts(): List<Map<String, Any?>> = synchronized(lock) { shopping.alerts.map(shopping::alertJson) }

    fun appNotifications(): List<Map<String, Any?>> = synchronized(lock) {
        shopping.notifications.map { shopping.notificationJson(it) + ("profile_id" to it.profileId) }
    }

    /** The profile a session stands for, as bootstrap answers it, or null before its first call. */
    fun profileOfSession(sessionId: String): Map<String, Any?>? = synchronized(lock) {
        sessions[sessionId]?.let { profileJson(it, sessionId) }
    }

    // ---- HTTP ----

    private class Call(val exchange: HttpExchange, val params: Map<String, String>, val query: Map<String, String>) {
        var body: Map<String, Any?> = emptyMap()
        lateinit var sessionId: String
        lateinit var profile: StubProfile
    }

    private class Route(val method: String, pattern: String, val open: Boolean, val handler: (Call) -> Any?) {
        val parts = pattern.split('/')

        fun match(method: String, path: List<String>): Map<String, String>? {
            if (method != this.method || path.size != parts.size) return null
            val params = HashMap<String, String>()
            parts.zip(path).forEach { (part, value) ->
                if (part.startsWith("{")) params[part.trim('{', '}')] = value else if (part != value) return null
            }
            return params
        }
    }

    private fun handle(exchange: HttpExchange) {
        var code = 200
        var payload: Any?
        var contentType = "application/json; charset=utf-8"
        try {
            val path = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val method = exchange.requestMethod.uppercase(Locale.ROOT)
            var params: Map<String, String>? = null
            val route = routes.firstOrNull { route -> route.match(method, path)?.also { params = it } != null }
                ?: fail(404, "No such endpoint: $method /${path.joinToString("/")}")
            val call = Call(exchange, params!!, parseQuery(exchange.requestURI.rawQuery))
            if (!route.open) authenticate(call)
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            if (text.isNotBlank()) {
                call.body = gson.fromJson(text, object : TypeToken<Map<String, Any?>>() {}.type)
                    ?: fail(400, "The request body must be a JSON object.")
            }
            payload = synchronized(lock) { route.handler(call) }
            if (payload is ByteArray) contentType = "image/png"
            if (payload is String) contentType = "text/html; charset=utf-8"
        } catch (error: StubError) {
            code = error.code
            payload = mapOf("message" to error.message, "status" to code)
        } catch (error: JsonParseException) {
            code = 400
            payload = mapOf("message" to "The request body is not valid JSON.", "status" to code)
        } catch (error: ClassCastException) {
            code = 400
            payload = mapOf("message" to "A field of the request has the wrong type.", "status" to code)
        } catch (error: Exception) {
            code = 500
            payload = mapOf("message" to (error.message ?: error.toString()), "status" to code)
        }
        val bytes = when (payload) {
            is ByteArray -> payload
            is String -> payload.toByteArray()
            else -> gson.toJson(payload).toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun authenticate(call: Call) {
        val headers = call.exchange.requestHeaders
        val key = headers.getFirst("X-Api-Key")?.trim()
        if (key.isNullOrBlank() || key != apiKey) fail(401, "Invalid API key.")
        val sessionId = headers.getFirst("X-Session-Id")?.trim()
        if (sessionId.isNullOrBlank()) fail(400, "Session id is required.")
        call.sessionId = sessionId
        call.profile = synchronized(lock) { sessions.getOrPut(sessionId) { shopping.newProfile() } }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    // ---- endpoints ----

    private fun Call.linked(): StubProfile {
        if (profile.googleEmail == null) fail(403, "Sign in with Google to use lists and price alerts.")
        return profile
    }

    private fun Call.string(key: String): String? = body[key] as String?
    private fun Call.detail(list: StubList) = shopping.detailJson(list, profile)

    private val routes: List<Route> = listOf(
        Route("GET", "health", open = true) { mapOf("status" to "ok") },
        Route("GET", "images/{file}", open = true) { call ->
            val offer = catalog.offer(call.params.getValue("file").removeSuffix(".png")) ?: fail(404, "No such image.")
            StubCatalog.placeholderPng(offer.rgb)
        },
        Route("GET", "offers/{offerId}", open = true) { call ->
            val offer = catalog.offer(call.params.getValue("offerId")) ?: fail(404, "No such offer.")
            "<html><body><h1>${offer.title}</h1><p>${StubShopping.money(offer.price, offer.currency)} at " +
                "${catalog.store(offer.source)?.displayName}</p></body></html>"
        },

        Route("GET", "stores", open = false) {
            catalog.stores.map { s ->
                linkedMapOf(
                    "source_id" to s.sourceId, "display_name" to s.displayName, "country_code" to s.countryCode,
                    "country_name" to s.countryName, "language_code" to s.languageCode, "store_kind" to s.storeKind,
                    "product_kinds" to s.productKinds, "enabled" to s.enabled,
                )
            }
        },
        Route("POST", "searches", open = false) { call -> searches.json(searches.create(call.body)) },
        Route("GET", "searches/{searchId}", open = false) { call ->
            searches.json(searches.runs[call.params["searchId"]] ?: fail(404, "Search not found."))
        },
        Route("POST", "searches/{searchId}/cancel", open = false) { call ->
            searches.json(searches.cancel(call.params.getValue("searchId")))
        },
        Route("POST", "offer-clicks", open = false) { call ->
            val searchId = call.string("search_id") ?: fail(400, "search_id is required.")
            if (searchId !in searches.runs) fail(404, "Search not found.")
            if (call.string("offer_url").isNullOrBlank()) fail(400, "offer_url is required.")
            clicks += call.body + mapOf("profile_id" to call.profile.id, "clicked_at" to clock.now())
            mapOf("status" to "recorded")
        },

        Route("POST", "profile/bootstrap", open = false) { call ->
            call.string("display_name")?.trim()?.ifBlank { null }?.let { call.profile.displayName = it }
            profileJson(call.profile, call.sessionId)
        },
        Route("GET", "auth/providers", open = false) {
            listOf("google", "facebook", "apple").map { provider ->
                val configured = provider == "google" && googleClientId != null
                linkedMapOf(
                    "provider" to provider, "enabled" to configured, "configured" to configured,
                    "client_id_hint" to if (configured) googleClientId else null,
                )
            }
        },
        Route("POST", "auth/exchange", open = false) { call -> exchange(call) },

        Route("GET", "shopping-lists", open = false) { call -> shopping.listsOf(call.linked()) },
        Route("POST", "shopping-lists", open = false) { call ->
            call.detail(shopping.createList(call.linked(), call.string("name"), call.string("color")))
        },
        Route("GET", "shopping-lists/{listId}", open = false) { call ->
            call.detail(shopping.listFor(call.linked(), call.params.getValue("listId")))
        },
        Route("PATCH", "shopping-lists/{listId}", open = false) { call ->
            call.detail(
                shopping.updateList(
                    call.linked(), call.params.getValue("listId"),
                    call.string("name"), call.string("color"), call.body["archived"] as Boolean?,
                ),
            )
        },
        Route("DELETE", "shopping-lists/{listId}/members/{memberId}", open = false) { call ->
            call.detail(shopping.removeMember(call.linked(), call.params.getValue("listId"), call.params.getValue("memberId")))
        },
        Route("POST", "shopping-lists/{listId}/items", open = false) { call ->
            call.detail(shopping.addItem(call.linked(), call.params.getValue("listId"), call.body))
        },
        Route("PUT", "shopping-lists/{listId}/items/{itemId}", open = false) { call ->
            call.detail(shopping.updateItem(call.linked(), call.params.getValue("listId"), call.params.getValue("itemId"), call.body))
        },
        Route("POST", "shopping-lists/{listId}/items/{itemId}/toggle", open = false) { call ->
            val checked = call.body["checked"] as Boolean? ?: fail(400, "checked is required.")
            call.detail(shopping.toggleItem(call.linked(), call.params.getValue("listId"), call.params.getValue("itemId"), checked))
        },
        Route("DELETE", "shopping-lists/{listId}/items/{itemId}", open = false) { call ->
            shopping.deleteItem(call.linked(), call.params.getValue("listId"), call.params.getValue("itemId"))
            mapOf("status" to "deleted")
        },
        Route("PUT", "shopping-lists/{listId}/items/{itemId}/price-alert", open = false) { call ->
            call.detail(shopping.upsertItemAlert(call.linked(), call.params.getValue("listId"), call.params.getValue("itemId"), call.body))
        },
        Route("DELETE", "shopping-lists/{listId}/items/{itemId}/price-alert", open = false) { call ->
            call.detail(shopping.deleteItemAlert(call.linked(), call.params.getValue("listId"), call.params.getValue("itemId")))
        },
        Route("POST", "shopping-lists/{listId}/invites", open = false) { call ->
            val invite = shopping.createInvite(call.linked(), call.params.getValue("listId"), null, (call.body["expires_in_hours"] as Double?)?.toInt())
            shopping.inviteJson(invite, forEmail = false)
        },
        Route("POST", "shopping-lists/{listId}/invites/email", open = false) { call ->
            val email = call.string("email")?.ifBlank { null } ?: fail(400, "Email is required.")
            val invite = shopping.createInvite(call.linked(), call.params.getValue("listId"), email, (call.body["expires_in_hours"] as Double?)?.toInt())
            shopping.inviteJson(invite, forEmail = true)
        },
        Route("DELETE", "shopping-lists/{listId}/invites/{inviteId}", open = false) { call ->
            call.detail(shopping.removeInvite(call.linked(), call.params.getValue("listId"), call.params.getValue("inviteId")))
        },
        Route("POST", "shopping-list-joins", open = false) { call ->
            call.detail(shopping.joinByCodeOrToken(call.linked(), call.string("code"), call.string("share_token")))
        },
        Route("GET", "invites/pending", open = false) { call ->
            shopping.incomingInvites(call.linked()).map(shopping::incomingInviteJson)
        },
        Route("POST", "invites/{inviteId}/accept", open = false) { call ->
            call.detail(shopping.acceptInvite(call.linked(), call.params.getValue("inviteId")))
        },
        Route("POST", "invites/{inviteId}/decline", open = false) { call ->
            val invite = shopping.declineInvite(call.linked(), call.params.getValue("inviteId"))
            mapOf("invite_id" to invite.id, "status" to invite.status)
        },

        Route("GET", "item-favorites", open = false) { call -> shopping.favorites(call.linked()) },
        Route("PUT", "item-favorites", open = false) { call ->
            val favorite = call.body["favorite"] as Boolean? ?: fail(400, "favorite is required.")
            shopping.setFavorite(call.linked(), call.string("name"), call.string("normalized_name"), favorite)
        },
        Route("GET", "item-suggestions", open = false) { call ->
            val limit = call.query["limit"]?.toIntOrNull() ?: 8
            shopping.suggestions(call.linked(), call.query["query"], limit)
        },

        Route("GET", "price-alerts", open = false) { call -> shopping.alertsOf(call.linked()).map(shopping::alertJson) },
        Route("POST", "price-alerts", open = false) { call -> shopping.alertJson(shopping.upsertOfferAlert(call.linked(), call.body)) },
        Route("DELETE", "price-alerts/{alertId}", open = false) { call ->
            shopping.deleteAlert(call.linked(), call.params.getValue("alertId"))
            mapOf("status" to "deleted")
        },

        Route("GET", "notifications", open = false) { call ->
            val limit = call.query["limit"]?.toIntOrNull() ?: 20
            shopping.pendingNotifications(call.profile, limit).map(shopping::notificationJson)
        },
        Route("POST", "notifications/{notificationId}/delivered", open = false) { call ->
            shopping.notificationJson(shopping.markNotification(call.profile, call.params.getValue("notificationId"), read = false))
        },
        Route("POST", "notifications/{notificationId}/read", open = false) { call ->
            shopping.notificationJson(shopping.markNotification(call.profile, call.params.getValue("notificationId"), read = true))
        },
        Route("POST", "push-tokens", open = false) { call -> pushToken(call, active = true) },
        Route("POST", "push-tokens/unregister", open = false) { call -> pushToken(call, active = false) },

        Route("POST", "feedback", open = false) { call ->
            if (call.string("message").isNullOrBlank()) fail(400, "Feedback message is required.")
            val submittedAt = clock.now()
            feedback += call.body + mapOf("profile_id" to call.profile.id, "submitted_at" to submittedAt)
            mapOf("status" to "received", "submitted_at" to submittedAt)
        },
    )

    private fun profileJson(profile: StubProfile, sessionId: String): Map<String, Any?> = linkedMapOf(
        "profile_id" to profile.id,
        "session_id" to sessionId,
        "display_name" to profile.displayName,
        "linked_providers" to listOfNotNull(profile.googleEmail?.let { "google" }),
    )

    /**
     * Links the token's Google account to the session. An account already linked to another profile
     * takes the session over to that profile (signing in again after a sign-out, or switching
     * accounts); otherwise the session's own profile is linked, or a new one when it already has
     * another account.
     */
    private fun exchange(call: Call): Map<String, Any?> {
        val provider = call.string("provider")?.lowercase(Locale.ROOT) ?: fail(400, "provider is required.")
        if (provider != "google") fail(400, "Sign-in with $provider is not configured.")
        if (googleClientId == null) fail(503, "Google sign-in is not configured on this server.")
        val token = call.string("id_token")?.trim().orEmpty()
        val parts = token.split(':', limit = 3)
        if (parts.size < 2 || parts[0] != "stub-google" || !parts[1].contains('@')) fail(401, "Invalid Google id token.")
        val email = parts[1].trim().lowercase(Locale.ROOT)
        val name = parts.getOrNull(2)?.trim()?.ifBlank { null }
        val profile = shopping.profiles.values.firstOrNull { it.googleEmail == email }
            ?: call.profile.takeIf { it.googleEmail == null }
            ?: shopping.newProfile()
        profile.googleEmail = email
        if (name != null) profile.displayName = name
        sessions[call.sessionId] = profile
        return linkedMapOf(
            "profile_id" to profile.id,
            "session_id" to call.sessionId,
            "display_name" to profile.displayName,
            "linked_identities" to listOf(linkedMapOf("provider" to "google", "email" to email, "email_verified" to true)),
        )
    }

    private fun pushToken(call: Call, active: Boolean): Map<String, Any?> {
        val token = call.string("token")?.trim()?.ifBlank { null } ?: fail(400, "token is required.")
        val provider = call.string("provider")?.trim()?.ifBlank { null } ?: "fcm"
        val record = pushTokens.firstOrNull { it["token"] == token && it["provider"] == provider }
            ?: (if (active) linkedMapOf<String, Any?>("token" to token, "provider" to provider).also { pushTokens += it } else null)
            ?: fail(404, "Push token not registered.")
        record["profile_id"] = call.profile.id
        record["session_id"] = call.sessionId
        record["active"] = active
        return linkedMapOf(
            "profile_id" to call.profile.id, "session_id" to call.sessionId,
            "provider" to provider, "token" to token, "active" to active,
        )
    }

    private fun offerUrl(offer: StubOffer) = offerUrl(offer.id)
    private fun imageUrl(offer: StubOffer) = baseUrl + "images/" + offer.id + ".png"

    companion object {
        const val DEFAULT_API_KEY = "stub-api-key"

        /**
         * Starts a stand-in on 127.0.0.1 (port 0 picks a free one). Calls must carry apiKey in
         * X-Api-Key; Google sign-in works only with a googleClientId. Each store of a search takes
         * sourceDelayMillis, so polling sees the search progress.
         */
        fun start(
            port: Int = 0,
            apiKey: String = DEFAULT_API_KEY,
            googleClientId: String? = null,
            sourceDelayMillis: Long = 400,
        ): BackendStub {
            System.setProperty("java.awt.headless", "true")
            return BackendStub(apiKey, googleClientId, sourceDelayMillis).also { it.bind(port) }
        }

        /** Runs the stand-in by itself: [port] [apiKey] [googleClientId]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = start(
                port = args.getOrNull(0)?.toInt() ?: 0,
                apiKey = args.getOrNull(1) ?: DEFAULT_API_KEY,
                googleClientId = args.getOrNull(2),
            )
            println("Backend stand-in at ${stub.baseUrl} (API key ${stub.apiKey})")
            Thread.currentThread().join()
        }
    }
}
