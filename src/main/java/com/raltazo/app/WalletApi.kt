/*
 * Declares a Retrofit service in which each suspend function maps to one HTTP call. Retrofit
 * builds the implementation from the annotations: @Header parameters become request headers, @Path
 * values fill the URL segments, @Query values become query parameters, and @Body objects go
 * through the converter the Retrofit instance was given. Callers must pass all header values on
 * each call, because nothing here supplies defaults. A non-2xx answer makes the suspend call throw
 * HttpException. Most shopping list changes answer with the full ShoppingListDetail, so a caller
 * can replace its copy of the list from the response.
 */
package com.raltazo.app

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Header names shared by the authenticated calls, kept in one place so that renaming a header
 * changes every endpoint together.
 */
private const val API_KEY = "X-Api-Key"
private const val SESSION_ID = "X-Session-Id"
private const val PLATFORM = "X-Platform"
private const val APP_VERSION = "X-App-Version"

/**
 * The backend's REST interface. Paths are relative, so a base URL with a path such as
 * "https://host/api/" keeps its prefix. Every call but health() sends the same four headers: the
 * API key (token), the install's session id (sessionToken), the platform and the app version.
 * Calls whose answer the app discards return Unit; the server still answers them with a JSON body.
 */
interface WalletApi {

    /**
     * Creates a search. getSearch answers with the same SearchResponse type, so the same handling
     * can read both the first answer and later reads of that search.
     */
    @POST("searches")
    suspend fun createSearch(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Body request: SearchRequest,
    ): SearchResponse

    /**
     * Reads one search, addressed by searchId. Retrofit URL-encodes the value into the {searchId}
     * segment.
     */
    @GET("searches/{searchId}")
    suspend fun getSearch(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("searchId") searchId: String,
    ): SearchResponse

    /**
     * Carries no body; the search is named only by the path.
     */
    @POST("searches/{searchId}/cancel")
    suspend fun cancelSearch(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("searchId") searchId: String,
    )

    /**
     * Sends an OfferClickRequest. The answer is discarded, so the caller learns of a failure only
     * through an exception.
     */
    @POST("offer-clicks")
    suspend fun trackOfferClick(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Body request: OfferClickRequest,
    )

    /**
     * Takes no headers, so it can be called before any key or session id is at hand. It answers
     * with a flat map of string values.
     */
    @GET("health")
    suspend fun health(): Map<String, String>

    /**
     * Sends the ProfileBootstrapRequest and answers with a ShoppingProfile.
     */
    @POST("profile/bootstrap")
    suspend fun bootstrapProfile(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Body payload: ProfileBootstrapRequest,
    ): ShoppingProfile

    /**
     * Fetches the whole store catalog in one list, with no paging or filter parameters. The
     * StoreCatalog comparators can order these entries by country name and then by display name.
     */
    @GET("stores")
    suspend fun getStoreCatalog(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
    ): List<StoreCatalogEntry>

    /**
     * Answers with summary rows only; each list's members and items need a getShoppingListDetail
     * call.
     */
    @GET("shopping-lists")
    suspend fun getShoppingLists(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
    ): List<ShoppingListSummary>

    /**
     * Answers with IncomingShoppingListInvite values, a different type from the
     * ShoppingListPendingInvite entries that belong to a list.
     */
    @GET("invites/pending")
    suspend fun getPendingShoppingListInvites(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
    ): List<IncomingShoppingListInvite>

    /**
     * Accepting answers with a ShoppingListDetail, so the list can be shown without another fetch.
     */
    @POST("invites/{inviteId}/accept")
    suspend fun acceptShoppingListInvite(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("inviteId") inviteId: String,
    ): ShoppingListDetail

    /**
     * Declining answers with a ShoppingListInviteDecision rather than a list.
     */
    @POST("invites/{inviteId}/decline")
    suspend fun declineShoppingListInvite(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("inviteId") inviteId: String,
    ): ShoppingListInviteDecision

    /**
     * Answers with the profile's alerts as ShoppingPriceAlertSummary values, covering both offer
     * alerts and list item alerts.
     */
    @GET("price-alerts")
    suspend fun getPriceAlerts(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
    ): List<ShoppingPriceAlertSummary>

    /**
     * A single POST serves to create or update an alert and answers with the stored summary. List
     * item alerts have their own PUT under the list path.
     */
    @POST("price-alerts")
    suspend fun upsertPriceAlert(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Body request: PriceAlertUpsertRequest,
    ): ShoppingPriceAlertSummary

    /**
     * Removes one alert by its id and discards the answer.
     */
    @DELETE("price-alerts/{alertId}")
    suspend fun deletePriceAlert(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("alertId") alertId: String,
    )

    /**
     * Registers a push token. Unregistering sends the same RegisterPushTokenRequest type to a
     * separate POST path rather than using DELETE.
     */
    @POST("push-tokens")
    suspend fun registerPushToken(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Body registration: RegisterPushTokenRequest,
    ): PushTokenRegistrationResponse

    /**
     * Takes the token in the body rather than as an id in the path, and answers with the same
     * response type as registration.
     */
    @POST("push-tokens/unregister")
    suspend fun unregisterPushToken(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Body registration: RegisterPushTokenRequest,
    ): PushTokenRegistrationResponse

    /**
     * limit is a non-null Int, so it is always sent: a limit of 20 yields notifications?limit=20.
     */
    @GET("notifications")
    suspend fun getAppNotifications(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Query("limit") limit: Int,
    ): List<AppNotification>

    /**
     * Marks one notification as delivered and answers with that notification as it is after the
     * change.
     */
    @POST("notifications/{notificationId}/delivered")
    suspend fun markAppNotificationDelivered(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("notificationId") notificationId: String,
    ): AppNotification

    /**
     * Read is a separate call from delivered, and it too answers with the changed AppNotification.
     */
    @POST("notifications/{notificationId}/read")
    suspend fun markAppNotificationRead(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("notificationId") notificationId: String,
    ): AppNotification

    /**
     * Sends a FeedbackReportRequest and answers with a FeedbackReportResponse.
     */
    @POST("feedback")
    suspend fun submitFeedbackReport(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Body request: FeedbackReportRequest,
    ): FeedbackReportResponse

    /**
     * Creating a list answers with its full ShoppingListDetail rather than a summary row.
     */
    @POST("shopping-lists")
    suspend fun createShoppingList(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Body request: CreateShoppingListRequest,
    ): ShoppingListDetail

    /** A null query is left out of the URL and asks for the profile's most used items. */
    @GET("item-suggestions")
    suspend fun getShoppingListItemSuggestions(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Query("query") query: String?,
        @Query("limit") limit: Int,
    ): List<ShoppingListItemSuggestion>

    /**
     * Takes no query or limit, and so answers with the whole favourites list.
     */
    @GET("item-favorites")
    suspend fun getShoppingListItemFavorites(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
    ): List<ShoppingListFavoriteItem>

    /** Answers with the whole favourites list after the change. */
    @PUT("item-favorites")
    suspend fun updateShoppingListItemFavorite(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Body request: ShoppingListFavoriteUpdateRequest,
    ): List<ShoppingListFavoriteItem>

    /**
     * Reads one list in full, with its members and items.
     */
    @GET("shopping-lists/{listId}")
    suspend fun getShoppingListDetail(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("listId") listId: String,
    ): ShoppingListDetail

    /** Null fields are left as they are; archived = true is how a list is deleted. */
    @PATCH("shopping-lists/{listId}")
    suspend fun updateShoppingList(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("listId") listId: String,
        @Body request: UpdateShoppingListRequest,
    ): ShoppingListDetail

    /**
     * Fills two path segments, {listId} and then {memberProfileId}, and answers with the list as
     * it stands after the removal.
     */
    @DELETE("shopping-lists/{listId}/members/{memberProfileId}")
    suspend fun deleteShoppingListMember(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("listId") listId: String,
        @Path("memberProfileId") memberProfileId: String,
    ): ShoppingListDetail

    /**
     * Removes one invite of the list and answers with the updated list detail.
     */
    @DELETE("shopping-lists/{listId}/invites/{inviteId}")
    suspend fun deleteShoppingListInvite(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("listId") listId: String,
        @Path("inviteId") inviteId: String,
    ): ShoppingListDetail

    /**
     * The request carries no item id, so the id later seen as ShoppingListItem.itemId comes from
     * the server.
     */
    @POST("shopping-lists/{listId}/items")
    suspend fun addShoppingListItem(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("listId") listId: String,
        @Body request: ShoppingListItemUpsertRequest,
    ): ShoppingListDetail

    /**
     * PUT replaces the whole item. To change only the quantity, send the item's current name,
     * unit, store, price, currency, note and offer URL along with the new quantity.
     */
    @PUT("shopping-lists/{listId}/items/{itemId}")
    suspend fun updateShoppingListItem(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("listId") listId: String,
        @Path("itemId") itemId: String,
        @Body request: ShoppingListItemUpsertRequest,
    ): ShoppingListDetail

    /**
     * Answers with the whole list, in which the change shows in that item's priceAlert.
     */
    @PUT("shopping-lists/{listId}/items/{itemId}/price-alert")
    suspend fun upsertShoppingListItemPriceAlert(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("listId") listId: String,
        @Path("itemId") itemId: String,
        @Body request: ShoppingListItemPriceAlertUpsertRequest,
    ): ShoppingListDetail

    /**
     * Answers with the updated list detail, unlike deletePriceAlert, which discards its answer.
     */
    @DELETE("shopping-lists/{listId}/items/{itemId}/price-alert")
    suspend fun deleteShoppingListItemPriceAlert(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("listId") listId: String,
        @Path("itemId") itemId: String,
    ): ShoppingListDetail

    /**
     * The body carries the checked value to set, even though the path says toggle.
     */
    @POST("shopping-lists/{listId}/items/{itemId}/toggle")
    suspend fun toggleShoppingListItem(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("listId") listId: String,
        @Path("itemId") itemId: String,
        @Body request: ShoppingListItemToggleRequest,
    ): ShoppingListDetail

    /**
     * Unlike the other item changes, this one returns Unit, so the caller gets no updated list
     * from it.
     */
    @DELETE("shopping-lists/{listId}/items/{itemId}")
    suspend fun deleteShoppingListItem(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("listId") listId: String,
        @Path("itemId") itemId: String,
    )

    /**
     * Answers with the created ShoppingListInvite, not with the list.
     */
    @POST("shopping-lists/{listId}/invites")
    suspend fun createShoppingListInvite(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("listId") listId: String,
        @Body request: ShoppingListInviteCreateRequest,
    ): ShoppingListInvite

    /**
     * Posts to the email sub-path of the same invites collection and answers with a
     * ShoppingListEmailInvite.
     */
    @POST("shopping-lists/{listId}/invites/email")
    suspend fun shareShoppingListByEmail(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Path("listId") listId: String,
        @Body request: ShoppingListEmailInviteRequest,
    ): ShoppingListEmailInvite

    /** Joins by invite code or by share token, whichever the body holds. */
    @POST("shopping-list-joins")
    suspend fun joinShoppingList(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Body request: JoinShoppingListRequest,
    ): ShoppingListDetail

    /**
     * Answers with each provider as an AuthProviderStatus, and it still sends the session headers.
     */
    @GET("auth/providers")
    suspend fun getAuthProviders(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
    ): List<AuthProviderStatus>

    /** Verifies the provider's token and links that identity to the session's profile. */
    @POST("auth/exchange")
    suspend fun exchangeAuthProviderToken(
        @Header(API_KEY) token: String,
        @Header(SESSION_ID) sessionToken: String,
        @Header(PLATFORM) platform: String,
        @Header(APP_VERSION) appVersion: String,
        @Body request: AuthProviderExchangeRequest,
    ): AuthExchangeResponse
}
