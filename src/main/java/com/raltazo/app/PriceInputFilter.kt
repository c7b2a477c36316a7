/*
 * Strips typed price text down to digits, dots and commas, then stores at most 12 characters.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class PriceInputFilter(
    private val priceState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(next: String) {
        val filtered = buildString {
            next.forEach { char ->
                if (char.isDigit() || char == '.' || char == ',') {
                    append(char)
                }
            }
        }
        // Example: "€ 12,50" becomes "12,50"; the cap counts kept characters only.
        priceState.value = filtered.take(12)
    }
}
