/*
 * Wraps a Retrofit WalletApi so that callers can reach the backend at whatever base URL they pass
 * with each call. Each public suspend method resolves a WalletApi through api(), which normalizes
 * the URL and reuses one cached instance per normalized value. All methods except health() then
 * forward the caller's apiKey and sessionId, the fixed platform header and the app version,
 * followed by the call's own arguments. The class keeps no state besides that cache and catches
 * nothing, so any error from normalization, Retrofit or OkHttp reaches the caller.
 */
package com.raltazo.app

import com.google.gson.GsonBuilder
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds no per-user state: credentials and the base URL arrive with every call, so one instance
 * can serve calls against different servers or sessions at the same time.
 */
class WalletRepository {

    /**
     * Keyed by the normalized base URL, so " host/api" and "host/api/" share one WalletApi, while
     * "Host/api/" gets its own entry because case is not folded. ConcurrentHashMap lets api() run
     * from several coroutines at once, and nothing in this class removes entries.
     */
    private val apiCache = ConcurrentHashMap<String, WalletApi>()
    /**
     * Passed as the platform argument on every call except health(), so every request from this
     * class identifies itself as android.
     */
    private val platformHeader = "android"

    /**
     * Returns the SearchResponse as Gson decodes it. This method neither retries nor waits for
     * results; later state has to be fetched with getSearch.
     */
    suspend fun createSearch(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        request: SearchRequest,
    ): SearchResponse {
        return api(baseUrl).createSearch(apiKey, sessionId, platformHeader, appVersion, request)
    }

    /**
     * searchId is passed through unchanged, so a blank or unknown id is left for the server to
     * reject.
     */
    suspend fun getSearch(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        searchId: String,
    ): SearchResponse {
        return api(baseUrl).getSearch(apiKey, sessionId, platformHeader, appVersion, searchId)
    }

    /**
     * Returns nothing. Success simply means the call did not throw, because a Retrofit suspend
     * call raises an exception on a non-2xx response.
     */
    suspend fun cancelSearch(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        searchId: String,
    ) {
        api(baseUrl).cancelSearch(apiKey, sessionId, platformHeader, appVersion, searchId)
    }

    /**
     * Nothing is returned, but the coroutine still waits for the response and rethrows any
     * failure.
     */
    suspend fun trackOfferClick(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        request: OfferClickRequest,
    ) {
        api(baseUrl).trackOfferClick(apiKey, sessionId, platformHeader, appVersion, request)
    }

    /**
     * Takes only the base URL and passes no key, session, platform or version, so it needs no
     * session. The reply is decoded as a flat string-to-string map.
     */
    suspend fun health(baseUrl: String): Map<String, String> {
        return api(baseUrl).health()
    }

    /**
     * A null displayName is still sent as an explicit JSON null field, because the Gson built in
     * api() serializes nulls.
     */
    suspend fun bootstrapProfile(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        displayName: String? = null,
    ): ShoppingProfile {
        // The named arguments show the mapping that the positional calls also rely on: apiKey goes
        // to token, sessionId to sessionToken, then platform and appVersion, in that order.
        return api(baseUrl).bootstrapProfile(
            token = apiKey,
            sessionToken = sessionId,
            platform = platformHeader,
            appVersion = appVersion,
            payload = ProfileBootstrapRequest(displayName = displayName),
        )
    }

    /**
     * The catalog comes back as a whole list in one response; no paging parameters are sent.
     */
    suspend fun getStoreCatalog(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
    ): List<StoreCatalogEntry> {
        return api(baseUrl).getStoreCatalog(apiKey, sessionId, platformHeader, appVersion)
    }

    suspend fun getShoppingLists(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
    ): List<ShoppingListSummary> {
        return api(baseUrl).getShoppingLists(apiKey, sessionId, platformHeader, appVersion)
    }

    /**
     * Returns only the invites the server reports; accept or decline each one by its id with the
     * two methods below.
     */
    suspend fun getPendingShoppingListInvites(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
    ): List<IncomingShoppingListInvite> {
        return api(baseUrl).getPendingShoppingListInvites(apiKey, sessionId, platformHeader, appVersion)
    }

    /**
     * Accepting returns the joined list's full ShoppingListDetail. Declining returns only a
     * ShoppingListInviteDecision.
     */
    suspend fun acceptShoppingListInvite(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        inviteId: String,
    ): ShoppingListDetail {
        return api(baseUrl).acceptShoppingListInvite(apiKey, sessionId, platformHeader, appVersion, inviteId)
    }

    suspend fun declineShoppingListInvite(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        inviteId: String,
    ): ShoppingListInviteDecision {
        return api(baseUrl).declineShoppingListInvite(apiKey, sessionId, platformHeader, appVersion, inviteId)
    }

    suspend fun getPriceAlerts(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
    ): List<ShoppingPriceAlertSummary> {
        return api(baseUrl).getPriceAlerts(apiKey, sessionId, platformHeader, appVersion)
    }

    /**
     * One call serves both create and update. Whatever the request identifies is decided by the
     * server, and the stored alert comes back.
     */
    suspend fun upsertPriceAlert(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        request: PriceAlertUpsertRequest,
    ): ShoppingPriceAlertSummary {
        return api(baseUrl).upsertPriceAlert(apiKey, sessionId, platformHeader, appVersion, request)
    }

    /**
     * Returns nothing, so callers must refresh getPriceAlerts themselves to see the removal.
     */
    suspend fun deletePriceAlert(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        alertId: String,
    ) {
        api(baseUrl).deletePriceAlert(apiKey, sessionId, platformHeader, appVersion, alertId)
    }

    /**
     * provider defaults to "fcm". The device token goes in the request body, while apiKey fills
     * WalletApi's token parameter: two different values that share a name.
     */
    suspend fun registerPushToken(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        token: String,
        provider: String = "fcm",
    ): PushTokenRegistrationResponse {
        return api(baseUrl).registerPushToken(
            token = apiKey,
            sessionToken = sessionId,
            platform = platformHeader,
            appVersion = appVersion,
            registration = RegisterPushTokenRequest(token = token, provider = provider),
        )
    }

    /**
     * Builds the same RegisterPushTokenRequest body as registerPushToken; only the WalletApi
     * method called differs.
     */
    suspend fun unregisterPushToken(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        token: String,
        provider: String = "fcm",
    ): PushTokenRegistrationResponse {
        return api(baseUrl).unregisterPushToken(
            token = apiKey,
            sessionToken = sessionId,
            platform = platformHeader,
            appVersion = appVersion,
            registration = RegisterPushTokenRequest(token = token, provider = provider),
        )
    }

    /**
     * limit defaults to 20 and is forwarded as given; this class does not clamp zero or negative
     * values.
     */
    suspend fun getAppNotifications(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        limit: Int = 20,
    ): List<AppNotification> {
        return api(baseUrl).getAppNotifications(apiKey, sessionId, platformHeader, appVersion, limit)
    }

    /**
     * Returns the notification as the server holds it after the change. markAppNotificationRead
     * below works the same way.
     */
    suspend fun markAppNotificationDelivered(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        notificationId: String,
    ): AppNotification {
        return api(baseUrl).markAppNotificationDelivered(apiKey, sessionId, platformHeader, appVersion, notificationId)
    }

    suspend fun markAppNotificationRead(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        notificationId: String,
    ): AppNotification {
        return api(baseUrl).markAppNotificationRead(apiKey, sessionId, platformHeader, appVersion, notificationId)
    }

    suspend fun submitFeedbackReport(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        request: FeedbackReportRequest,
    ): FeedbackReportResponse {
        return api(baseUrl).submitFeedbackReport(apiKey, sessionId, platformHeader, appVersion, request)
    }

    /**
     * color may be null, and with serializeNulls the body then carries "color": null rather than
     * leaving the key out.
     */
    suspend fun createShoppingList(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        name: String,
        color: String? = null,
    ): ShoppingListDetail {
        return api(baseUrl).createShoppingList(
            token = apiKey,
            sessionToken = sessionId,
            platform = platformHeader,
            appVersion = appVersion,
            request = CreateShoppingListRequest(name = name, color = color),
        )
    }

    /**
     * A null query is forwarded as null, and limit defaults to 8 without any bounds check here.
     */
    suspend fun getShoppingListItemSuggestions(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        query: String? = null,
        limit: Int = 8,
    ): List<ShoppingListItemSuggestion> {
        return api(baseUrl).getShoppingListItemSuggestions(apiKey, sessionId, platformHeader, appVersion, query, limit)
    }

    suspend fun getShoppingListItemFavorites(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
    ): List<ShoppingListFavoriteItem> {
        return api(baseUrl).getShoppingListItemFavorites(apiKey, sessionId, platformHeader, appVersion)
    }

    /**
     * The reply is the whole favorites list, not just the changed entry, so the caller's copy can
     * be replaced wholesale.
     */
    suspend fun updateShoppingListItemFavorite(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        name: String,
        normalizedName: String? = null,
        favorite: Boolean,
    ): List<ShoppingListFavoriteItem> {
        return api(baseUrl).updateShoppingListItemFavorite(
            token = apiKey,
            sessionToken = sessionId,
            platform = platformHeader,
            appVersion = appVersion,
            request = ShoppingListFavoriteUpdateRequest(
                name = name,
                normalizedName = normalizedName,
                favorite = favorite,
            ),
        )
    }

    suspend fun getShoppingListDetail(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        listId: String,
    ): ShoppingListDetail {
        return api(baseUrl).getShoppingListDetail(apiKey, sessionId, platformHeader, appVersion, listId)
    }

    /**
     * Every argument left at its null default is still sent as an explicit null. For example, name
     * = "Week" alone yields a body with name "Week", color null and archived null.
     */
    suspend fun updateShoppingList(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        listId: String,
        name: String? = null,
        color: String? = null,
        archived: Boolean? = null,
    ): ShoppingListDetail {
        return api(baseUrl).updateShoppingList(
            token = apiKey,
            sessionToken = sessionId,
            platform = platformHeader,
            appVersion = appVersion,
            listId = listId,
            request = UpdateShoppingListRequest(name = name, color = color, archived = archived),
        )
    }

    /**
     * Returns the list's detail after removing the member, the same shape that
     * deleteShoppingListInvite returns.
     */
    suspend fun deleteShoppingListMember(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        listId: String,
        memberProfileId: String,
    ): ShoppingListDetail {
        return api(baseUrl).deleteShoppingListMember(apiKey, sessionId, platformHeader, appVersion, listId, memberProfileId)
    }

    suspend fun deleteShoppingListInvite(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        listId: String,
        inviteId: String,
    ): ShoppingListDetail {
        return api(baseUrl).deleteShoppingListInvite(apiKey, sessionId, platformHeader, appVersion, listId, inviteId)
    }

    /**
     * Add and update share ShoppingListItemUpsertRequest. Only updateShoppingListItem also passes
     * an itemId in the call.
     */
    suspend fun addShoppingListItem(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        listId: String,
        request: ShoppingListItemUpsertRequest,
    ): ShoppingListDetail {
        return api(baseUrl).addShoppingListItem(apiKey, sessionId, platformHeader, appVersion, listId, request)
    }

    suspend fun updateShoppingListItem(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        listId: String,
        itemId: String,
        request: ShoppingListItemUpsertRequest,
    ): ShoppingListDetail {
        return api(baseUrl).updateShoppingListItem(apiKey, sessionId, platformHeader, appVersion, listId, itemId, request)
    }

    /**
     * Unlike upsertPriceAlert, this one is scoped to an item and returns the whole list detail
     * rather than the alert.
     */
    suspend fun upsertShoppingListItemPriceAlert(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        listId: String,
        itemId: String,
        request: ShoppingListItemPriceAlertUpsertRequest,
    ): ShoppingListDetail {
        return api(baseUrl).upsertShoppingListItemPriceAlert(
            token = apiKey,
            sessionToken = sessionId,
            platform = platformHeader,
            appVersion = appVersion,
            listId = listId,
            itemId = itemId,
            request = request,
        )
    }

    suspend fun deleteShoppingListItemPriceAlert(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        listId: String,
        itemId: String,
    ): ShoppingListDetail {
        return api(baseUrl).deleteShoppingListItemPriceAlert(apiKey, sessionId, platformHeader, appVersion, listId, itemId)
    }

    /**
     * The body carries the target checked value. This class does not read the current state before
     * sending it.
     */
    suspend fun toggleShoppingListItem(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        listId: String,
        itemId: String,
        checked: Boolean,
    ): ShoppingListDetail {
        return api(baseUrl).toggleShoppingListItem(
            token = apiKey,
            sessionToken = sessionId,
            platform = platformHeader,
            appVersion = appVersion,
            listId = listId,
            itemId = itemId,
            request = ShoppingListItemToggleRequest(checked = checked),
        )
    }

    /**
     * Returns nothing, unlike the other item mutations, which return the updated
     * ShoppingListDetail.
     */
    suspend fun deleteShoppingListItem(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        listId: String,
        itemId: String,
    ) {
        api(baseUrl).deleteShoppingListItem(apiKey, sessionId, platformHeader, appVersion, listId, itemId)
    }

    /**
     * expiresInHours defaults to 72. Passing null sends "expiresInHours": null instead of dropping
     * the field.
     */
    suspend fun createShoppingListInvite(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        listId: String,
        expiresInHours: Int? = 72,
    ): ShoppingListInvite {
        return api(baseUrl).createShoppingListInvite(
            token = apiKey,
            sessionToken = sessionId,
            platform = platformHeader,
            appVersion = appVersion,
            listId = listId,
            request = ShoppingListInviteCreateRequest(expiresInHours = expiresInHours),
        )
    }

    /**
     * The email is forwarded without trimming or validation, and expiresInHours follows the same
     * 72-hour default and null rule as createShoppingListInvite.
     */
    suspend fun shareShoppingListByEmail(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        listId: String,
        email: String,
        expiresInHours: Int? = 72,
    ): ShoppingListEmailInvite {
        return api(baseUrl).shareShoppingListByEmail(
            token = apiKey,
            sessionToken = sessionId,
            platform = platformHeader,
            appVersion = appVersion,
            listId = listId,
            request = ShoppingListEmailInviteRequest(email = email, expiresInHours = expiresInHours),
        )
    }

    /**
     * code and shareToken both default to null, and nothing here checks that either one is set.
     * With both null, the body is code null and shareToken null.
     */
    suspend fun joinShoppingList(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        code: String? = null,
        shareToken: String? = null,
    ): ShoppingListDetail {
        return api(baseUrl).joinShoppingList(
            token = apiKey,
            sessionToken = sessionId,
            platform = platformHeader,
            appVersion = appVersion,
            request = JoinShoppingListRequest(code = code, shareToken = shareToken),
        )
    }

    suspend fun getAuthProviders(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
    ): List<AuthProviderStatus> {
        return api(baseUrl).getAuthProviders(apiKey, sessionId, platformHeader, appVersion)
    }

    /**
     * Returns the server's AuthExchangeResponse unchanged; storing any new key or session from it
     * is left to the caller.
     */
    suspend fun exchangeAuthProviderToken(
        baseUrl: String,
        apiKey: String,
        sessionId: String,
        appVersion: String,
        request: AuthProviderExchangeRequest,
    ): AuthExchangeResponse {
        return api(baseUrl).exchangeAuthProviderToken(apiKey, sessionId, platformHeader, appVersion, request)
    }

    /**
     * Produces the WalletApi for a base URL, building Retrofit only on a cache miss. Normalization
     * runs first, so a blank URL throws before any lookup or build.
     */
    private fun api(rawBaseUrl: String): WalletApi {
        val normalized = normalizeBaseUrl(rawBaseUrl)
        // On a hit, the cached instance is returned at once. On a miss, a new WalletApi is built
        // with a fresh OkHttpClient and a null-serializing Gson and then offered to putIfAbsent.
        // If another coroutine stored one for the same key in the meantime, that stored instance
        // is returned and the newly built one is dropped, so every caller ends up sharing the
        // first instance stored.
        return apiCache[normalized] ?: Retrofit.Builder()
            .baseUrl(normalized)
            .client(
                OkHttpClient.Builder()
                    .build(),
            )
            .addConverterFactory(
                GsonConverterFactory.create(
                    GsonBuilder()
                        .serializeNulls()
                        .create(),
                ),
            )
            .build()
            .create(WalletApi::class.java)
            .also { created ->
                apiCache.putIfAbsent(normalized, created)?.let { existing ->
                    return existing
                }
            }
    }

    /**
     * Turns a raw base URL into the cache key and the form that Retrofit accepts.
     */
    private fun normalizeBaseUrl(value: String): String {
        val normalized = value.trim()
        // Trimming happens first, so a whitespace-only value also counts as blank and fails here
        // with a clear message rather than inside Retrofit.
        if (normalized.isBlank()) throw IllegalArgumentException("Base URL is required.")
        // Retrofit rejects a base URL whose path lacks a trailing slash, so one is appended when
        // missing. For example, "host/api" becomes "host/api/", while "host/api/" stays as it is.
        return if (normalized.endsWith("/")) normalized else "$normalized/"
    }
}
