/*
 * Adds a language selector and a settings button to a top bar row. The language button opens a
 * dropdown by setting the shared menu flag. Picking an entry closes the menu and then passes that
 * language's code to the callback, while dismissing without a pick only closes it. The settings
 * button forwards straight to its own callback.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

@Composable
fun RowScope.ActionHubTopBarActions(
    onSettingsClick: () -> Unit,
    showLanguageMenu: MutableState<Boolean>,
    selectedLanguage: AppLanguageOption,
    availableLanguages: List<AppLanguageOption>,
    onAppLanguageChanged: (String) -> Unit
) {
    // The Box wraps both the button and the dropdown, so the menu opens from the language button's
    // position.
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { showLanguageMenu.value = true }) {
            LanguageButtonLabel(selectedLanguage)
        }
        DropdownMenu(
            expanded = showLanguageMenu.value,
            onDismissRequest = { showLanguageMenu.value = false }
        ) {
            availableLanguages.forEach { language ->
                DropdownMenuItem(
                    text = { DropdownLanguageItemText(language) },
                    onClick = {
                        showLanguageMenu.value = false
                        onAppLanguageChanged(language.code)
                    }
                )
            }
        }
    }
    IconButton(onClick = onSettingsClick) {
        SettingsIcon()
    }
}
