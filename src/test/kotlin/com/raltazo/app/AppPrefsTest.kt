/*
 * Tests the rules that pick the server address and API key for a build, and checks that loading
 * settings writes the chosen values back into the stored preferences. The two resolvers are
 * checked directly with literal inputs for debug and release builds. The last test seeds raw
 * preferences and reads them through AppPrefs.
 */
package com.raltazo.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    private val default = "https://server.example/"

    @Test
    fun debugBuildsKeepAServerAddressReleaseBuildsOnlyTheBuiltInOne() {
        // In a debug build a stored address is kept: it is trimmed, and a trailing slash is added
        // when it is missing.
        assertEquals("http://192.168.1.5:8080/", AppPrefs.resolveBaseUrlForBuild(" http://192.168.1.5:8080 ", default, debugBuild = true))
        // A release build ignores any stored address and returns the built-in one.
        assertEquals(default, AppPrefs.resolveBaseUrlForBuild("http://192.168.1.5:8080/", default, debugBuild = false))
        assertEquals(default, AppPrefs.resolveBaseUrlForBuild("  ", default, debugBuild = true))
        // Even in a debug build, this tunnel-style address falls back to the built-in one.
        assertEquals(default, AppPrefs.resolveBaseUrlForBuild("https://x.trycloudflare.com", default, debugBuild = true))
    }

    @Test
    fun apiKeyFallsBackToTheBuiltInOneWhenBlankPlaceholderOrReleaseMismatch() {
        assertEquals("mine", AppPrefs.resolveApiKeyForBuild(" mine ", "built-in", debugBuild = true))
        assertEquals("built-in", AppPrefs.resolveApiKeyForBuild(" ", "built-in", debugBuild = true))
        // The placeholder matches regardless of case, so the built-in key replaces it.
        assertEquals("built-in", AppPrefs.resolveApiKeyForBuild("CHANGE-ME", "built-in", debugBuild = true))
        // With an empty built-in key there is nothing to fall back to, so the placeholder comes
        // back as given.
        assertEquals("change-me", AppPrefs.resolveApiKeyForBuild("change-me", "", debugBuild = true))
        assertEquals("built-in", AppPrefs.resolveApiKeyForBuild("mine", "built-in", debugBuild = false))
    }

    @Test
    fun loadingStoresTheResolvedAddressAndKeyBack() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val raw = context.getSharedPreferences("wallet_whisperer", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the AppPrefs created next reads these raw values.
        raw.edit().putString("base_url", "https://abc.trycloudflare.com").putString("api_key", " change-me ").commit()

        val settings = AppPrefs(context).loadSettings()

        // The expected key depends on the build type the test runs under, so it is worked out with
        // the same resolver.
        val expectedKey = AppPrefs.resolveApiKeyForBuild("change-me", AppPrefs.DEFAULT_API_KEY, BuildConfig.DEBUG)
        assertEquals(AppPrefs.DEFAULT_BASE_URL, settings.baseUrl)
        assertEquals(expectedKey, settings.apiKey)
        // loadSettings overwrites the stored raw address and key with the resolved ones.
        assertEquals(AppPrefs.DEFAULT_BASE_URL, raw.getString("base_url", null))
        assertEquals(expectedKey, raw.getString("api_key", null))
    }
}
