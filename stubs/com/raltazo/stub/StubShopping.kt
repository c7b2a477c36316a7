// Part of the stand-in for RaltaZo's backend, which can't be had: profiles, shared shopping lists
// (items, members, invites), favourites, suggestions, price alerts and app notifications, kept in
// memory and answered as the JSON the app reads. Callers hold BackendStub's lock.
package com.raltazo.stub

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

internal class StubError(val code: Int, message: String) : RuntimeException(message)

internal fun fail(code: Int, message: String): Nothing = throw StubError(code, message)

/** ISO timestamps with fixed milliseconds that strictly increase, so they sort as text. */
internal class StubClock {
    private var last = 0L
    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    @Synchronized
    fun millis(): Long {
        last = maxOf(last + 1, System.currentTimeMillis())
        return last
    }

    fun text(millis: Long): String = format.format(Instant.ofEpochMilli(millis))
    fun now(): String = text(millis())
}

internal class StubProfile(val id: String) {
    var displayName: String? = null
    var googleEmail: String? = null
    val favorites = LinkedHashMap<String, Map<String, Any?>>()
    val history = LinkedHashMap<String, HistoryEntry>()

    class HistoryEntry(var values: Map<String, Any?>, var count: Int, var lastUsed: Long)
}

internal class StubItem(val id: String, val createdAt: String) {
    var name = ""
    var quantity: Double? = null
    var unit: String? = null
    var store: String? = null
    var price: Double? = null
    var currency: String? = null
    var note: String? = null
    var offerUrl: String? = null
    var checked = false
    var updatedAt = createdAt
}

internal class StubList(val id: String, val ownerId: String, val createdAt: String) {
    var name = ""
    var color: String? = null
    var archived = false
    var updatedAt = createdAt
    val memberIds = LinkedHashSet<String>()
    val items = ArrayList<StubItem>()
}

internal class StubInvite(
    val id: String,
    val listId: String,
    val inviterId: String,
    val email: String?,
    val code: String,
    val shareToken: String,
    val createdAt: String,
    val expiresAtMillis: Long?,
) {
    /** "pending" until used (e-mail invites), declined or removed; code invites stay usable until they expire. */
    var status = "pending"
}

internal class StubAlert(val id: String, val profileId: String, val createdAt: String) {
    var listId: String? = null
    var itemId: String? = null
    var name = ""
    var queryText = ""
    var offerUrl: String? = null
    var sourceId: String? = null
    var threshold = 0.0
    var currency = "EUR"
    var shipToCountry: String? = null
    var emailEnabled = true
    var pushEnabled = false
    var state = "waiting"
    var lastSeenPrice: Double? = null
    var lastSeenCurrency: String? = null
    var lastSeenOfferUrl: String? = null
    var lastSeenSourceId: String? = null
    var lastEvaluatedAt: String? = null
    var lastTriggeredPrice: Double? = null
    var lastTriggeredAt: String? = null
    var lastTriggeredOfferUrl: String? = null
    var updatedAt = createdAt
}

internal class StubNotification(
    val id: String,
    val profileId: String,
    val title: String,
    val body: String,
    val link: String?,
    val createdAt: String,
) {
    var deliveredAt: String? = null
    var readAt: String? = null
}

internal class StubShopping(
    private val catalog: StubCatalog,
    private val clock: StubClock,
    private val offerUrl: (StubOffer) -> String,
) {
    val profiles = LinkedHashMap<String, StubProfile>()
    val lists = LinkedHashMap<String, StubList>()
    val invites = ArrayList<StubInvite>()
    val alerts = ArrayList<StubAlert>()
    val notifications = ArrayList<StubNotification>()

    fun newProfile(): StubProfile = StubProfile(newId("prof")).also { profiles[it.id] = it }

    // ---- lists ----

    fun listsOf(profile: StubProfile): List<Map<String, Any?>> =
        lists.values.filter { profile.id in it.memberIds }.sortedByDescending { it.updatedAt }.map { list ->
            linkedMapOf("list_id" to list.id, "name" to list.name, "color" to list.color, "archived" to list.archived)
        }

    fun createList(profile: StubProfile, name: String?, color: String?): StubList {
        val clean = name?.trim().orEmpty().ifBlank { fail(400, "List name is required.") }
        return StubList(newId("list"), profile.id, clock.now()).also {
            it.name = clean.take(120)
            it.color = color?.trim()?.ifBlank { null }
            it.memberIds += profile.id
            lists[it.id] = it
        }
    }

    fun listFor(profile: StubProfile, listId: String): StubList {
        val list = lists[listId] ?: fail(404, "List not found.")
        if (profile.id !in list.memberIds) fail(404, "List not found.")
        return list
    }

    fun updateList(profile: StubProfile, listId: String, name: String?, color: String?, archived: Boolean?): StubList {
        val list = listFor(profile, listId)
        name?.let { list.name = it.trim().ifBlank { fail(400, "List name is required.") }.take(120) }
        color?.let { list.color = it.trim().ifBlank { null } }
        if (archived != null) {
            if (list.ownerId != profile.id) fail(403, "Only the owner can delete this list.")
            list.archived = archived
        }
        touch(list)
        return list
    }

    fun removeMember(profile: StubProfile, listId: String, memberId: String): StubList {
        val list = listFor(profile, listId)
        if (memberId !in list.memberIds) fail(404, "Member not found.")
        if (memberId == list.ownerId) fail(400, "The owner can't be removed.")
        if (profile.id != list.ownerId && profile.id != memberId) fail(403, "Only the owner can remove members.")
        list.memberIds -= memberId
        alerts.removeAll { it.listId == list.id && it.profileId == memberId }
        touch(list)
        return list
    }

    // ---- items ----

    fun addItem(profile: StubProfile, listId: String, body: Map<String, Any?>): StubList {
        val list = listFor(profile, listId)
        val item = StubItem(newId("item"), clock.now())
        applyItem(item, body)
        list.items += item
        remember(profile, item)
        touch(list)
        return list
    }

    fun updateItem(profile: StubProfile, listId: String, itemId: String, body: Map<String, Any?>): StubList {
        val list = listFor(profile, listId)
        val item = itemOf(list, itemId)
        applyItem(item, body)
        item.updatedAt = clock.now()
        remember(profile, item)
        alerts.filter { it.itemId == item.id }.forEach {
            it.name = item.name
            it.queryText = item.name
            it.offerUrl = item.offerUrl
            evaluate(it)
        }
        touch(list)
        return list
    }

    fun toggleItem(profile: StubProfile, listId: String, itemId: String, checked: Boolean): StubList {
        val list = listFor(profile, listId)
        val item = itemOf(list, itemId)
        item.checked = checked
        item.updatedAt = clock.now()
        touch(list)
        return list
    }

    fun deleteItem(profile: StubProfile, listId: String, itemId: String) {
        val list = listFor(profile, listId)
        list.items.remove(itemOf(list, itemId))
        alerts.removeAll { it.itemId == itemId }
        touch(list)
    }

    private fun itemOf(list: StubList, itemId: String) = list.items.firstOrNull { it.id == itemId } ?: fail(404, "Item not found.")

    private fun applyItem(item: StubItem, body: Map<String, Any?>) {
        item.name = (body["name"] as String?)?.trim().orEmpty().ifBlank { fail(400, "Item name is required.") }.take(200)
        item.quantity = (body["quantity"] as Double?)?.also { if (it < 0) fail(400, "Quantity can't be negative.") }
        item.unit = (body["unit"] as String?)?.trim()?.ifBlank { null }
        item.store = (body["store"] as String?)?.trim()?.ifBlank { null }
        item.price = (body["price"] as Double?)?.also { if (it < 0) fail(400, "Price can't be negative.") }
        item.currency = (body["currency"] as String?)?.trim()?.uppercase(Locale.ROOT)?.ifBlank { null }
        item.note = (body["note"] as String?)?.trim()?.ifBlank { null }
        item.offerUrl = (body["offer_url"] as String?)?.trim()?.ifBlank { null }
    }

    private fun remember(profile: StubProfile, item: StubItem) {
        val key = StubCatalog.normalize(item.name)
        if (key.isBlank()) return
        val values = linkedMapOf<String, Any?>(
            "name" to item.name, "normalized_name" to key, "quantity" to item.quantity, "unit" to item.unit,
            "store" to item.store, "price" to item.price, "currency" to item.currency,
        )
        val entry = profile.history[key]
        if (entry == null) {
            profile.history[key] = StubProfile.HistoryEntry(values, 1, clock.millis())
        } else {
            entry.values = values
            entry.count++
            entry.lastUsed = clock.millis()
        }
    }

    private fun touch(list: StubList) {
        list.updatedAt = clock.now()
    }

    // ---- favourites and suggestions ----

    fun favorites(profile: StubProfile): List<Map<String, Any?>> =
        profile.favorites.values.sortedBy { (it["name"] as String).lowercase(Locale.ROOT) }

    fun setFavorite(profile: StubProfile, name: String?, normalizedName: String?, favorite: Boolean): List<Map<String, Any?>> {
        val clean = name?.trim().orEmpty().ifBlank { fail(400, "Item name is required.") }
        val key = StubCatalog.normalize(normalizedName?.ifBlank { null } ?: clean).ifBlank { fail(400, "Item name is required.") }
        if (favorite) {
            profile.favorites[key] = linkedMapOf("name" to clean, "normalized_name" to key, "updated_at" to clock.now())
        } else {
            profile.favorites.remove(key)
        }
        return favorites(profile)
    }

    /** What the profile added before: all when no query, else those whose words start with the query's words. */
    fun suggestions(profile: StubProfile, query: String?, limit: Int): List<Map<String, Any?>> {
        val words = StubCatalog.words(query.orEmpty())
        return profile.history.values
            .filter { entry ->
                val nameWords = StubCatalog.words(entry.values["name"] as String)
                words.all { word -> nameWords.any { it.startsWith(word) } }
            }
            .sortedWith(compareByDescending<StubProfile.HistoryEntry> { it.count }.thenByDescending { it.lastUsed })
            .take(limit.coerceIn(1, 50))
            .map { it.values }
    }

    // ---- invites ----

    fun createInvite(profile: StubProfile, listId: String, email: String?, expiresInHours: Int?): StubInvite {
        val list = listFor(profile, listId)
        if (expiresInHours != null && expiresInHours !in 1..24 * 90) fail(400, "Invite expiry must be between 1 hour and 90 days.")
        val cleanEmail = email?.trim()?.lowercase(Locale.ROOT)?.also {
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it)) fail(400, "Enter a valid email address.")
            if (list.memberIds.any { id -> profiles[id]?.googleEmail == it }) fail(409, "$it is already a member of this list.")
        }
        val created = clock.millis()
        val invite = StubInvite(
            id = newId("inv"),
            listId = list.id,
            inviterId = profile.id,
            email = cleanEmail,
            code = generateSequence { randomCode() }.first { code -> invites.none { it.code == code } },
            shareToken = "st." + UUID.randomUUID().toString().replace("-", ""),
            createdAt = clock.text(created),
            expiresAtMillis = expiresInHours?.let { created + it * 3_600_000L },
        )
        invites += invite
        return invite
    }

    fun removeInvite(profile: StubProfile, listId: String, inviteId: String): StubList {
        val list = listFor(profile, listId)
        val invite = invites.firstOrNull { it.id == inviteId && it.listId == list.id && it.status == "pending" }
            ?: fail(404, "Invite not found.")
        if (profile.id != list.ownerId && profile.id != invite.inviterId) fail(403, "Only the owner can remove this invite.")
        invite.status = "removed"
        return list
    }

    fun incomingInvites(profile: StubProfile): List<StubInvite> {
        val email = profile.googleEmail ?: return emptyList()
        return invites.filter { invite ->
            invite.email == email && usable(invite) && lists[invite.listId]?.let { !it.archived && profile.id !in it.memberIds } == true
        }
    }

    fun acceptInvite(profile: StubProfile, inviteId: String): StubList {
        val invite = incomingInvites(profile).firstOrNull { it.id == inviteId } ?: fail(404, "Invite not found or expired.")
        return join(profile, invite)
    }

    fun declineInvite(profile: StubProfile, inviteId: String): StubInvite {
        val invite = incomingInvites(profile).firstOrNull { it.id == inviteId } ?: fail(404, "Invite not found or expired.")
        invite.status = "declined"
        return invite
    }

    fun joinByCodeOrToken(profile: StubProfile, code: String?, shareToken: String?): StubList {
        val cleanCode = code?.trim()?.uppercase(Locale.ROOT)?.ifBlank { null }
        val cleanToken = shareToken?.trim()?.ifBlank { null }
        if (cleanCode == null && cleanToken == null) fail(400, "Invite code or token is required.")
        val invite = invites.firstOrNull { usable(it) && (it.code == cleanCode || it.shareToken == cleanToken) }
            ?.takeIf { lists[it.listId]?.archived == false }
            ?: fail(404, "Invite not found or expired.")
        return join(profile, invite)
    }

    private fun join(profile: StubProfile, invite: StubInvite): StubList {
        val list = lists[invite.listId] ?: fail(404, "List not found.")
        list.memberIds += profile.id
        if (invite.email != null) invite.status = "accepted"
        touch(list)
        return list
    }

    private fun usable(invite: StubInvite): Boolean =
        invite.status == "pending" && (invite.expiresAtMillis == null || invite.expiresAtMillis > System.currentTimeMillis())

    private fun randomCode(): String {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..8).map { letters.random() }.joinToString("")
    }

    // ---- price alerts and notifications ----

    fun alertsOf(profile: StubProfile): List<StubAlert> =
        alerts.filter { it.profileId == profile.id }.sortedByDescending { it.updatedAt }

    /** One alert per offer URL and profile: setting it again changes the threshold. */
    fun upsertOfferAlert(profile: StubProfile, body: Map<String, Any?>): StubAlert {
        val title = (body["offer_title"] as String?)?.trim().orEmpty().ifBlank { fail(400, "Offer title is required.") }
        val url = (body["offer_url"] as String?)?.trim().orEmpty().ifBlank { fail(400, "Offer URL is required.") }
        val alert = alerts.firstOrNull { it.profileId == profile.id && it.itemId == null && it.offerUrl == url }
            ?: StubAlert(newId("alert"), profile.id, clock.now()).also { alerts += it }
        alert.name = title
        alert.queryText = (body["query_text"] as String?)?.trim()?.ifBlank { null } ?: title
        alert.offerUrl = url
        alert.sourceId = (body["source_id"] as String?)?.trim()?.ifBlank { null }
        alert.threshold = threshold(body["target_price"] as Double?)
        alert.currency = (body["currency"] as String?)?.trim()?.uppercase(Locale.ROOT)?.ifBlank { null } ?: "EUR"
        alert.shipToCountry = body["ship_to_country"] as String?
        alert.emailEnabled = body["email_enabled"] as Boolean? ?: true
        alert.pushEnabled = body["push_enabled"] as Boolean? ?: false
        alert.updatedAt = clock.now()
        evaluate(alert)
        return alert
    }

    fun upsertItemAlert(profile: StubProfile, listId: String, itemId: String, body: Map<String, Any?>): StubList {
        val list = listFor(profile, listId)
        val item = itemOf(list, itemId)
        if (body["consent_accepted"] == false) fail(400, "Price alerts need your consent.")
        val alert = alerts.firstOrNull { it.profileId == profile.id && it.itemId == item.id }
            ?: StubAlert(newId("alert"), profile.id, clock.now()).also { alerts += it }
        alert.listId = list.id
        alert.itemId = item.id
        alert.name = item.name
        alert.queryText = item.name
        alert.offerUrl = item.offerUrl
        alert.threshold = threshold(body["target_price"] as Double?)
        alert.currency = (body["target_currency"] as String?)?.trim()?.uppercase(Locale.ROOT)?.ifBlank { null } ?: "EUR"
        alert.state = if (body["alert_enabled"] == false) "paused" else alert.state.takeIf { it != "paused" } ?: "waiting"
        alert.updatedAt = clock.now()
        evaluate(alert)
        return list
    }

    fun deleteItemAlert(profile: StubProfile, listId: String, itemId: String): StubList {
        val list = listFor(profile, listId)
        itemOf(list, itemId)
        if (!alerts.removeAll { it.profileId == profile.id && it.itemId == itemId }) fail(404, "Price alert not found.")
        return list
    }

    fun deleteAlert(profile: StubProfile, alertId: String) {
        if (!alerts.removeAll { it.id == alertId && it.profileId == profile.id }) fail(404, "Price alert not found.")
    }

    private fun threshold(value: Double?): Double =
        value?.takeIf { it > 0.0 } ?: fail(400, "Enter a valid alert price.")

    /**
     * Looks up the alert's offer (its URL when that is one of the catalog's, else the cheapest offer
     * matching its text in its currency). A price at or under the threshold triggers it once and
     * leaves an app notification; a price above it sets it waiting again.
     */
    fun evaluate(alert: StubAlert) {
        if (alert.state == "paused") return
        val byUrl = catalog.offers.firstOrNull { offerUrl(it) == alert.offerUrl }
        val offer = byUrl ?: catalog.offersForAlert(alert.queryText, listOfNotNull(alert.sourceId))
            .firstOrNull { it.currency.equals(alert.currency, ignoreCase = true) }
        alert.lastEvaluatedAt = clock.now()
        if (offer == null) return
        alert.lastSeenPrice = offer.price
        alert.lastSeenCurrency = offer.currency
        alert.lastSeenOfferUrl = offerUrl(offer)
        alert.lastSeenSourceId = offer.source
        val met = offer.currency.equals(alert.currency, ignoreCase = true) && offer.price <= alert.threshold
        if (!met) {
            alert.state = "waiting"
            return
        }
        if (alert.state == "triggered") return
        alert.state = "triggered"
        alert.lastTriggeredPrice = offer.price
        alert.lastTriggeredAt = clock.now()
        alert.lastTriggeredOfferUrl = offerUrl(offer)
        val store = catalog.store(offer.source)?.displayName ?: offer.source
        notifications += StubNotification(
            id = newId("ntf"),
            profileId = alert.profileId,
            title = "Price alert: ${alert.name}",
            body = "${offer.title} costs ${money(offer.price, offer.currency)} at $store " +
                "(your limit ${money(alert.threshold, alert.currency)}).",
            link = offerUrl(offer),
            createdAt = clock.now(),
        )
    }

    /** Notifications not yet delivered to the device, newest first. */
    fun pendingNotifications(profile: StubProfile, limit: Int): List<StubNotification> =
        notifications.filter { it.profileId == profile.id && it.deliveredAt == null && it.readAt == null }
            .sortedByDescending { it.createdAt }
            .take(limit.coerceIn(1, 100))

    fun markNotification(profile: StubProfile, notificationId: String, read: Boolean): StubNotification {
        val notification = notifications.firstOrNull { it.id == notificationId && it.profileId == profile.id }
            ?: fail(404, "Notification not found.")
        val now = clock.now()
        if (notification.deliveredAt == null) notification.deliveredAt = now
        if (read && notification.readAt == null) notification.readAt = now
        return notification
    }

    // ---- JSON ----

    fun detailJson(list: StubList, viewer: StubProfile): Map<String, Any?> = linkedMapOf(
        "list_id" to list.id,
        "name" to list.name,
        "color" to list.color,
        "archived" to list.archived,
        "owner_profile_id" to list.ownerId,
        "role" to if (viewer.id == list.ownerId) "owner" else "member",
        "item_count" to list.items.size,
        "unchecked_count" to list.items.count { !it.checked },
        "created_at" to list.createdAt,
        "updated_at" to list.updatedAt,
        "members" to list.memberIds.mapNotNull { profiles[it] }.map { member ->
            linkedMapOf(
                "profile_id" to member.id,
                "display_name" to member.displayName,
                "email" to member.googleEmail,
                "role" to if (member.id == list.ownerId) "owner" else "member",
            )
        },
        "pending_invites" to invites.filter { it.listId == list.id && usable(it) }.map { invite ->
            linkedMapOf(
                "invite_id" to invite.id,
                "email" to invite.email,
                "code" to invite.code,
                "created_at" to invite.createdAt,
                "expires_at" to invite.expiresAtMillis?.let(clock::text),
            )
        },
        "items" to list.items.map { item ->
            linkedMapOf(
                "item_id" to item.id,
                "name" to item.name,
                "normalized_name" to StubCatalog.normalize(item.name),
                "quantity" to item.quantity,
                "unit" to item.unit,
                "store" to item.store,
                "price" to item.price,
                "currency" to item.currency,
                "note" to item.note,
                "offer_url" to item.offerUrl,
                "checked" to item.checked,
                "price_alert" to alerts.firstOrNull { it.itemId == item.id && it.profileId == viewer.id }?.let(::itemAlertJson),
                "created_at" to item.createdAt,
                "updated_at" to item.updatedAt,
            )
        },
    )

    private fun itemAlertJson(alert: StubAlert): Map<String, Any?> = linkedMapOf(
        "alert_id" to alert.id,
        "profile_id" to alert.profileId,
        "list_id" to alert.listId,
        "item_id" to alert.itemId,
        "item_name_snapshot" to alert.name,
        "query_text" to alert.queryText,
        "normalized_query" to StubCatalog.normalize(alert.queryText),
        "offer_url" to alert.offerUrl,
        "threshold_price" to alert.threshold,
        "currency" to alert.currency,
        "source_ids" to listOfNotNull(alert.sourceId),
        "ship_to_country" to alert.shipToCountry,
        "email_enabled" to alert.emailEnabled,
        "push_enabled" to alert.pushEnabled,
        "active" to (alert.state != "paused"),
        "current_state" to alert.state,
        "last_seen_price" to alert.lastSeenPrice,
        "last_seen_currency" to alert.lastSeenCurrency,
        "last_seen_offer_url" to alert.lastSeenOfferUrl,
        "last_seen_source_id" to alert.lastSeenSourceId,
        "last_evaluated_at" to alert.lastEvaluatedAt,
        "last_triggered_price" to alert.lastTriggeredPrice,
        "last_triggered_at" to alert.lastTriggeredAt,
        "last_triggered_offer_url" to alert.lastTriggeredOfferUrl,
        "cooldown_until" to null,
        "next_check_at" to alert.lastEvaluatedAt,
        "created_at" to alert.createdAt,
        "updated_at" to alert.updatedAt,
    )

    fun alertJson(alert: StubAlert): Map<String, Any?> = linkedMapOf(
        "alert_id" to alert.id,
        "list_id" to alert.listId,
        "item_id" to alert.itemId,
        "item_name_snapshot" to alert.name,
        "offer_url" to alert.offerUrl,
        "source_id" to alert.sourceId,
        "threshold_price" to alert.threshold,
        "currency" to alert.currency,
        "current_state" to alert.state,
        "last_seen_price" to alert.lastSeenPrice,
        "last_seen_currency" to alert.lastSeenCurrency,
        "last_seen_offer_url" to alert.lastSeenOfferUrl,
    )

    fun inviteJson(invite: StubInvite, forEmail: Boolean): Map<String, Any?> = linkedMapOf<String, Any?>(
        "invite_id" to invite.id,
        "list_id" to invite.listId,
    ).apply {
        if (forEmail) put("email", invite.email)
        put("code", invite.code)
        put("share_token", invite.shareToken)
        if (forEmail) put("invite_link", inviteLink(invite))
        put("expires_at", invite.expiresAtMillis?.let(clock::text))
        put("created_at", invite.createdAt)
    }

    fun incomingInviteJson(invite: StubInvite): Map<String, Any?> = linkedMapOf(
        "invite_id" to invite.id,
        "list_id" to invite.listId,
        "list_name" to lists[invite.listId]?.name,
        "inviter_profile_id" to invite.inviterId,
        "inviter_name" to profiles[invite.inviterId]?.let { it.displayName ?: it.googleEmail },
        "invited_email" to invite.email,
        "code" to invite.code,
        "share_token" to invite.shareToken,
        "invite_link" to inviteLink(invite),
        "created_at" to invite.createdAt,
        "expires_at" to invite.expiresAtMillis?.let(clock::text),
    )

    fun notificationJson(notification: StubNotification): Map<String, Any?> = linkedMapOf(
        "notification_id" to notification.id,
        "title" to notification.title,
        "body" to notification.body,
        "link" to notification.link,
        "created_at" to notification.createdAt,
        "delivered_at" to notification.deliveredAt,
        "read_at" to notification.readAt,
    )

    private fun newId(prefix: String) = prefix + "_" + UUID.randomUUID().toString().replace("-", "").take(12)

    companion object {
        /** The app's deep link for an invite; its token query parameter is the share token. */
        fun inviteLink(invite: StubInvite) = "raltazo://invite?token=${invite.shareToken}"

        fun money(value: Double, currency: String) = String.format(Locale.US, "%.2f %s", value, currency)
    }
}
