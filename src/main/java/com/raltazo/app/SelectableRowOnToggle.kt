/*
 * Adapts a no-argument callback to a Boolean listener, ignoring the value it receives.
 */
package com.raltazo.app

internal class SelectableRowOnToggle(
    private val onToggle: () -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        onToggle()
    }
}
