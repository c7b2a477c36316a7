/*
 * Flips one store's selection by reporting the option key with true when the key is absent from
 * the captured set, and false when it is present.
 */
package com.raltazo.app

internal class ResultsFilterStoreToggleAction(
    private val onStoreToggle: (String, Boolean) -> Unit,
    private val option: StoreFilterOption,
    private val selectedStoreKeys: Set<String>
) : () -> Unit {
    override fun invoke() {
        onStoreToggle(option.key, option.key !in selectedStoreKeys)
    }
}
