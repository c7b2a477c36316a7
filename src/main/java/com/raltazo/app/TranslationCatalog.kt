package com.raltazo.app

/**
 * Private to this file; values holds text for one language only.
 */
private data class TranslationCatalog(
    val language: AppLanguageOption,
    val values: Map<String, String>,
)
