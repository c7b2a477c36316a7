package com.raltazo.app

/**
 * Internal to the app; values holds text for one language only.
 */
internal data class TranslationCatalog(
    val language: AppLanguageOption,
    val values: Map<String, String>,
)
