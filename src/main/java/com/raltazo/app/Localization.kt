/*
 * Compose helpers for localized text: ProvideAppLanguage publishes a language code, and the tr
 * functions read it to look up keys in LocalizationRegistry. The trl variants take the code
 * explicitly, so they work outside composition. Composables that query the registry first call
 * initialize with the application context, remembered per context.
 */
package com.raltazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

/**
 * Falls back to "en" when no ProvideAppLanguage encloses the caller. Being static, a change of
 * provided code recomposes the whole subtree.
 */
val LocalAppLanguage = staticCompositionLocalOf { "en" }

@Composable
fun ProvideAppLanguage(languageCode: String, content: @Composable () -> Unit) {
    val context = LocalContext.current.applicationContext
    // Runs during composition before content, so tr lookups below see an initialized registry; it
    // repeats only if the context changes.
    remember(context) { LocalizationRegistry.initialize(context) }
    CompositionLocalProvider(LocalAppLanguage provides languageCode, content = content)
}

@Composable
fun availableLanguages(): List<AppLanguageOption> {
    val context = LocalContext.current.applicationContext
    remember(context) { LocalizationRegistry.initialize(context) }
    return LocalizationRegistry.availableLanguages()
}

@Composable
@ReadOnlyComposable
fun tr(key: String): String = LocalizationRegistry.translate(LocalAppLanguage.current, key)

@Composable
@ReadOnlyComposable
fun tr(key: String, fallback: String): String = LocalizationRegistry.translate(LocalAppLanguage.current, key, fallback)

fun trl(languageCode: String, key: String): String = LocalizationRegistry.translate(languageCode, key)

fun trl(languageCode: String, key: String, fallback: String): String = LocalizationRegistry.translate(languageCode, key, fallback)

/**
 * Formatted translation. Looks up [key] in the current language and applies
 * [java.lang.String.format] with the default locale using the given [args].
 */
@Composable
@ReadOnlyComposable
fun trf(key: String, vararg args: Any): String =
    String.format(Locale.getDefault(), tr(key), *args)

/**
 * Non-composable formatted translation for an explicitly given language.
 */
fun trlf(languageCode: String, key: String, vararg args: Any): String =
    String.format(Locale.getDefault(), trl(languageCode, key), *args)

@Composable
fun languageLabel(languageCode: String): String {
    val context = LocalContext.current.applicationContext
    remember(context) { LocalizationRegistry.initialize(context) }
    return LocalizationRegistry.languageLabel(languageCode)
}

@Composable
fun languageFlag(languageCode: String): String {
    val context = LocalContext.current.applicationContext
    remember(context) { LocalizationRegistry.initialize(context) }
    // Returns an empty string when languageCode is not among the available languages.
    return availableLanguages().firstOrNull { it.code == languageCode }?.flag ?: ""
}
