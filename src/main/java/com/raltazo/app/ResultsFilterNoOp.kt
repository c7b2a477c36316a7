package com.raltazo.app

/**
 * A single shared instance, so it compares equal across recompositions.
 */
internal data object ResultsFilterNoOp : () -> Unit {
    // Intentionally does nothing.
    override fun invoke() {
    }
}
