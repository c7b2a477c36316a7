package com.raltazo.app

/**
 * One language from an i18n catalog's meta block. LocalizationRegistry fills nativeName and
 * englishName with fallbacks, so neither is blank; flag may be empty.
 */
data class AppLanguageOption(
    val code: String,
    val flag: String,
    val nativeName: String,
    val englishName: String,
)
