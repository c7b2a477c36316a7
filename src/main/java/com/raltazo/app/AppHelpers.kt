package com.raltazo.app

import android.util.Base64
import java.io.File
import java.util.Locale

/**
 * True while a search is running or the backend still reports it queued or running.
 */
internal fun isSearchActive(state: SearchUiState): Boolean =
    state.isSearching || state.currentStatus == "queued" || state.currentStatus == "running"

/**
 * The alert saved for this offer, matched by the offer URL the alert was created with.
 */
internal fun findPriceAlertForOffer(
    alerts: List<ShoppingPriceAlertSummary>,
    offer: OfferResult,
): ShoppingPriceAlertSummary? = alerts.firstOrNull { it.offerUrl == offer.url }

/**
 * The key that favoriteShoppingItemNames holds: the normalized name, else the name, trimmed and
 * lowercased with Locale.US. Null when both are blank.
 */
internal fun shoppingFavoriteKey(normalizedName: String?, name: String): String? =
    normalizedName?.trim()?.lowercase(Locale.US).orEmpty()
        .ifBlank { name.trim().lowercase(Locale.US) }
        .ifBlank { null }

/**
 * Pending notifications plus the fetched ones, one per id: a fetched copy replaces the pending one
 * in its place, new ones follow in fetched order.
 */
internal fun mergePendingAppNotifications(
    current: List<AppNotification>,
    fetched: List<AppNotification>,
): List<AppNotification> {
    val byId = linkedMapOf<String, AppNotification>()
    (current + fetched).forEach { notification -> byId[notification.notificationId] = notification }
    return byId.values.toList()
}

internal fun removePendingAppNotification(
    notifications: List<AppNotification>,
    notificationId: String,
): List<AppNotification> = notifications.filterNot { it.notificationId == notificationId }

/**
 * Reads the JPEG and returns its Base64 text (no line breaks) and a short summary for the form,
 * or null when the file can't be read.
 */
internal fun imageFileToBase64(file: File): Pair<String, String>? = runCatching {
    val bytes = file.readBytes()
    val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
    encoded to "Captured photo (${(bytes.size + 1023) / 1024} KB)"
}.getOrNull()

/**
 * The exception's message, or its class name when it has none.
 */
internal fun Throwable.toReadableMessage(): String =
    message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName

/**
 * Keeps the matching-offer suggestions whose item is still in the list, in their order.
 */
internal fun retainReviewableEnrichmentSuggestions(
    existing: List<ShoppingItemEnrichmentSuggestion>,
    detail: ShoppingListDetail,
): List<ShoppingItemEnrichmentSuggestion> {
    if (existing.isEmpty()) return existing
    val knownItemIds = detail.items.map { it.itemId }.toSet()
    return existing.filter { it.itemId in knownItemIds }
}

internal fun ShoppingListMember.isCurrentProfile(currentProfileId: String?): Boolean =
    profileId == currentProfileId

/**
 * The owner shares the list, so it is not one of those the list is shared with.
 */
internal fun ShoppingListMember.isSharedWithDetailExcluded(detail: ShoppingListDetail): Boolean =
    profileId == detail.ownerProfileId

/**
 * The member's display name, else e-mail; null when neither is set.
 */
internal fun ShoppingListMember.toSharedWithLabel(): String? =
    displayName?.trim()?.takeIf { it.isNotBlank() } ?: email?.trim()?.takeIf { it.isNotBlank() }
