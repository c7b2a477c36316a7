/*
 * Loads translation catalogs once from the JSON files in the i18n assets folder, keyed by language
 * code, and answers lookups from that in-memory map. Until initialize runs, availableLanguages is
 * empty, translate returns the trimmed key and languageLabel returns the code.
 */
package com.raltazo.app

import android.content.Context
import org.json.JSONObject

object LocalizationRegistry {
    @Volatile
    private var catalogs: Map<String, TranslationCatalog> = emptyMap()

    fun initialize(context: Context) {
        // If loading found no catalogs, the map stays empty and every later call tries loading
        // again.
        if (catalogs.isNotEmpty()) return
        synchronized(this) {
            if (catalogs.isEmpty()) {
                catalogs = loadCatalogs(context.applicationContext)
            }
        }
    }

    fun availableLanguages(): List<AppLanguageOption> {
        // English first, then the rest by native name
        return catalogs.values
            .map { it.language }
            .sortedWith(compareBy<AppLanguageOption> { it.code != "en" }.thenBy { it.nativeName })
    }

    fun translate(languageCode: String, key: String, fallback: String? = null): String {
        val normalizedKey = key.trim()
        if (normalizedKey.isBlank()) return fallback ?: key
        // A missing or blank translation yields the trimmed key, not fallback. The fallback is
        // used only when the key itself is blank.
        return catalogs[languageCode]?.values?.get(normalizedKey)?.takeIf { it.isNotBlank() } ?: normalizedKey
    }

    fun languageLabel(languageCode: String): String {
        return catalogs[languageCode]?.language?.nativeName ?: languageCode
    }

    private fun loadCatalogs(context: Context): Map<String, TranslationCatalog> {
        val map = linkedMapOf<String, TranslationCatalog>()
        val assetManager = context.assets
        // If listing the folder fails or finds nothing, the list is empty and no catalogs load.
        val names = runCatching { assetManager.list("i18n")?.toList().orEmpty() }.getOrDefault(emptyList())
        names.forEach { fileName ->
            runCatching {
                val raw = assetManager.open("i18n/$fileName").bufferedReader().use { it.readText() }
                val json = JSONObject(raw)
                // Files with no meta object or a blank code are skipped.
                val meta = json.optJSONObject("meta") ?: return@forEach
                val strings = json.optJSONObject("strings") ?: JSONObject()
                val code = meta.optString("code").trim()
                if (code.isBlank()) return@forEach
                val nativeName = meta.optString("nativeName").trim().ifBlank { code }
                val option = AppLanguageOption(
                    code = code,
                    flag = meta.optString("flag").trim(),
                    nativeName = nativeName,
                    englishName = meta.optString("englishName").trim().ifBlank { nativeName }
                )
                val values = linkedMapOf<String, String>()
                val keys = strings.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    values[key] = strings.optString(key)
                }
                // A later file with the same code replaces the earlier catalog.
                map[code] = TranslationCatalog(option, values)
            }
        }
        return map
    }
}
