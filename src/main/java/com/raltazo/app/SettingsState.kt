/*
 * Holds the app's settings as one immutable value, which can be changed through the data class's
 * copy.
 */
package com.raltazo.app

/**
 * Every field has a default, so SettingsState() gives the starting settings, where
 * exactBarcodeOnly is the only toggle that starts off.
 */
data class SettingsState(
    val baseUrl: String = AppPrefs.DEFAULT_BASE_URL,
    val apiKey: String = AppPrefs.DEFAULT_API_KEY,
    val appLanguageCode: String = DEFAULT_LANGUAGE_CODE,
    val exactBarcodeOnly: Boolean = false,
    val shakeToClearBought: Boolean = true,
    val moveCheckedItemsToBottom: Boolean = true,
    val appNotificationsEnabled: Boolean = true,
    val replaceMatchedItemNameByDefault: Boolean = true
)
