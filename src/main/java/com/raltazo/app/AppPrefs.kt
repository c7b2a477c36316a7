/*
 * Keeps app settings, the session id and push-registration state in one private SharedPreferences
 * file. loadSettings passes the stored server address and API key through the build-aware
 * resolvers in the companion, and writes back any non-blank value they change. saveSettings stores
 * a SettingsState as given, so the next load resolves it again. The session id is created on first
 * read, and a registered push token is stored together with the session id it was registered
 * under.
 */
package com.raltazo.app

import android.content.Context
import java.util.UUID

class AppPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("wallet_whisperer", Context.MODE_PRIVATE)

    fun loadSettings(): SettingsState {
        val storedBaseUrl = prefs.getString(KEY_BASE_URL, null)
        val resolvedBaseUrl = resolveBaseUrl(storedBaseUrl)
        // Only a non-blank stored value that resolution changed is rewritten; a missing or blank
        // value stays absent and resolves to the default on every load.
        if (!storedBaseUrl.isNullOrBlank() && storedBaseUrl != resolvedBaseUrl) {
            prefs.edit().putString(KEY_BASE_URL, resolvedBaseUrl).apply()
        }

        val storedApiKey = prefs.getString(KEY_API_KEY, null)
        val resolvedApiKey = resolveApiKey(storedApiKey)
        // The comparison is made after trimming, so a key that differs only by surrounding
        // whitespace is returned trimmed but left as stored.
        if (!storedApiKey.isNullOrBlank() && storedApiKey.trim() != resolvedApiKey) {
            prefs.edit().putString(KEY_API_KEY, resolvedApiKey).apply()
        }

        // The language code is trimmed and lowercased, so " EN " gives "en", and a missing or
        // blank code falls back to DEFAULT_LANGUAGE_CODE; among the missing booleans only
        // exact-barcode matching defaults to false.
        return SettingsState(
            baseUrl = resolvedBaseUrl,
            apiKey = resolvedApiKey,
            appLanguageCode = prefs.getString(KEY_APP_LANGUAGE, null)
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.isNotBlank() }
                ?: DEFAULT_LANGUAGE_CODE,
            exactBarcodeOnly = prefs.getBoolean(KEY_EXACT_BARCODE_ONLY, false),
            shakeToClearBought = prefs.getBoolean(KEY_SHAKE_TO_CLEAR_BOUGHT, true),
            moveCheckedItemsToBottom = prefs.getBoolean(KEY_MOVE_CHECKED_ITEMS_TO_BOTTOM, true),
            appNotificationsEnabled = prefs.getBoolean(KEY_APP_NOTIFICATIONS_ENABLED, true),
            replaceMatchedItemNameByDefault = prefs.getBoolean(KEY_REPLACE_MATCHED_ITEM_NAME_BY_DEFAULT, true)
        )
    }

    /**
     * All fields go through one editor and one apply; nothing is resolved here, because
     * loadSettings corrects the values on the next read.
     */
    fun saveSettings(settings: SettingsState) {
        prefs.edit()
            .putString(KEY_BASE_URL, settings.baseUrl)
            .putString(KEY_API_KEY, settings.apiKey)
            .putString(KEY_APP_LANGUAGE, settings.appLanguageCode)
            .putBoolean(KEY_EXACT_BARCODE_ONLY, settings.exactBarcodeOnly)
            .putBoolean(KEY_SHAKE_TO_CLEAR_BOUGHT, settings.shakeToClearBought)
            .putBoolean(KEY_MOVE_CHECKED_ITEMS_TO_BOTTOM, settings.moveCheckedItemsToBottom)
            .putBoolean(KEY_APP_NOTIFICATIONS_ENABLED, settings.appNotificationsEnabled)
            .putBoolean(KEY_REPLACE_MATCHED_ITEM_NAME_BY_DEFAULT, settings.replaceMatchedItemNameByDefault)
            .apply()
    }

    /**
     * A blank stored id counts as missing; the new UUID is persisted before it is returned, so
     * later calls get the same id.
     */
    fun loadOrCreateSessionId(): String {
        val existing = prefs.getString(KEY_SESSION_ID, null)
        if (!existing.isNullOrBlank()) {
            return existing
        }
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_SESSION_ID, created).apply()
        return created
    }

    fun loadPendingPushToken(): String? {
        return prefs.getString(KEY_PENDING_PUSH_TOKEN, null)
            ?.trim()
            ?.takeIf(String::isNotBlank)
    }

    fun savePendingPushToken(token: String?) {
        // Passing null stores null, which SharedPreferences treats as removing the key.
        prefs.edit().putString(KEY_PENDING_PUSH_TOKEN, token?.trim()).apply()
    }

    fun loadRegisteredPushToken(): String? {
        return prefs.getString(KEY_REGISTERED_PUSH_TOKEN, null)
            ?.trim()
            ?.takeIf(String::isNotBlank)
    }

    fun loadRegisteredPushSessionId(): String? {
        return prefs.getString(KEY_REGISTERED_PUSH_SESSION_ID, null)
            ?.trim()
            ?.takeIf(String::isNotBlank)
    }

    /**
     * The token and its session id are written in one apply so that they are read back as a pair.
     */
    fun saveRegisteredPushState(token: String?, sessionId: String?) {
        prefs.edit()
            .putString(KEY_REGISTERED_PUSH_TOKEN, token?.trim())
            .putString(KEY_REGISTERED_PUSH_SESSION_ID, sessionId?.trim())
            .apply()
    }

    fun clearRegisteredPushState() {
        prefs.edit()
            .remove(KEY_REGISTERED_PUSH_TOKEN)
            .remove(KEY_REGISTERED_PUSH_SESSION_ID)
            .apply()
    }

    /**
     * This always replaces the stored id, while the registered push state keeps the old session id
     * until it is saved again or cleared.
     */
    fun rotateSessionId(): String {
        val next = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_SESSION_ID, next).apply()
        return next
    }

    companion object {
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_API_KEY = "api_key"
        private const val KEY_APP_LANGUAGE = "app_language"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_EXACT_BARCODE_ONLY = "exact_barcode_only"
        private const val KEY_SHAKE_TO_CLEAR_BOUGHT = "shake_to_clear_bought"
        private const val KEY_MOVE_CHECKED_ITEMS_TO_BOTTOM = "move_checked_items_to_bottom"
        private const val KEY_APP_NOTIFICATIONS_ENABLED = "app_notifications_enabled"
        private const val KEY_REPLACE_MATCHED_ITEM_NAME_BY_DEFAULT = "replace_matched_item_name_by_default"
        private const val KEY_PENDING_PUSH_TOKEN = "pending_push_token"
        private const val KEY_REGISTERED_PUSH_TOKEN = "registered_push_token"
        private const val KEY_REGISTERED_PUSH_SESSION_ID = "registered_push_session_id"
        private const val DEBUG_FALLBACK_BASE_URL = "http://10.0.2.2:8080/"
        val DEFAULT_BASE_URL = normalizeReleaseBaseUrl("https://server.example/")
        val DEFAULT_API_KEY = "YOUR_API_KEY".trim()

        /**
         * Trims the value and appends a missing trailing slash, so " host/api " becomes
         * "host/api/"; blank input yields an empty string, which callers treat as no value.
         */
        private fun normalizeReleaseBaseUrl(value: String): String {
            val trimmed = value.trim()
            if (trimmed.isBlank()) return ""
            return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
        }

        /**
         * Returns the default for a missing, blank or deprecated address. Otherwise a debug build
         * keeps the normalized stored address, and a release build keeps it only if it equals the
         * default, so a stored "host/api" gives "host/api/" in debug and the default in release.
         */
        internal fun resolveBaseUrlForBuild(
            storedValue: String?,
            defaultBaseUrl: String,
            debugBuild: Boolean,
        ): String {
            val normalized = normalizeReleaseBaseUrl(storedValue.orEmpty())
            if (normalized.isBlank()) {
                return defaultBaseUrl
            }
            if (isDeprecatedBaseUrl(normalized)) {
                return defaultBaseUrl
            }
            // Release builds only accept the built-in server address.
            if (!debugBuild && normalized != defaultBaseUrl) {
                return defaultBaseUrl
            }
            return normalized
        }

        /**
         * A stored "change-me" in any case is swapped for the default only when the default is
         * non-blank and is not that same value; after that, release builds accept only the default
         * key.
         */
        internal fun resolveApiKeyForBuild(
            storedValue: String?,
            defaultApiKey: String,
            debugBuild: Boolean,
        ): String {
            val stored = storedValue?.trim().orEmpty()
            if (stored.isBlank()) {
                return defaultApiKey
            }
            if (stored.equals("change-me", ignoreCase = true) && defaultApiKey.isNotBlank() && !defaultApiKey.equals("change-me", ignoreCase = true)) {
                return defaultApiKey
            }
            if (!debugBuild && stored != defaultApiKey) {
                return defaultApiKey
            }
            return stored
        }

        /**
         * A case-insensitive substring match, so any address that contains the listed domain
         * counts, whatever its scheme or path.
         */
        private fun isDeprecatedBaseUrl(value: String): Boolean {
            val lower = value.trim().lowercase()
            return lower.contains("trycloudflare.com")
        }
    }

    /**
     * This binds the resolver to the built-in default and BuildConfig.DEBUG; the companion version
     * takes both as parameters.
     */
    private fun resolveBaseUrl(storedValue: String?): String {
        return resolveBaseUrlForBuild(
            storedValue = storedValue,
            defaultBaseUrl = DEFAULT_BASE_URL,
            debugBuild = BuildConfig.DEBUG
        )
    }

    private fun resolveApiKey(storedValue: String?): String {
        return resolveApiKeyForBuild(
            storedValue = storedValue,
            defaultApiKey = DEFAULT_API_KEY,
            debugBuild = BuildConfig.DEBUG
        )
    }

}
