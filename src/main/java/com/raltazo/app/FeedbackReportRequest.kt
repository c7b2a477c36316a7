/*
 * Gson request body for a feedback report. It pairs the user's message and optional email with the
 * app version, the language, a snapshot of preference flags, the server base URL and an API key
 * status string. Each JSON key is fixed by @SerializedName, so renaming a Kotlin property leaves
 * the wire format unchanged.
 */
package com.raltazo.app

import com.google.gson.annotations.SerializedName

data class FeedbackReportRequest(
    @SerializedName("email") val email: String? = null,
    @SerializedName("message") val message: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("app_language_code") val appLanguageCode: String,
    @SerializedName("exact_barcode_only") val exactBarcodeOnly: Boolean,
    @SerializedName("shake_to_clear_bought") val shakeToClearBought: Boolean,
    @SerializedName("move_checked_items_to_bottom") val moveCheckedItemsToBottom: Boolean,
    @SerializedName("app_notifications_enabled") val appNotificationsEnabled: Boolean,
    @SerializedName("replace_matched_item_name_by_default") val replaceMatchedItemNameByDefault: Boolean,
    @SerializedName("base_url") val baseUrl: String,
    @SerializedName("api_key_status") val apiKeyStatus: String
)
