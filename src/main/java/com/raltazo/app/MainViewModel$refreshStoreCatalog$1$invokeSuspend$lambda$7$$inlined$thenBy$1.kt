package com.raltazo.app

/**
 * Uses display name only when the wrapped comparator reports a tie.
 */
internal class StoreCatalogDisplayNameThenComparator<T>(private val comparator: Comparator<StoreCatalogEntry>) : Comparator<StoreCatalogEntry> { override fun compare(a: StoreCatalogEntry, b: StoreCatalogEntry): Int { val previousCompare = comparator.compare(a, b); return if (previousCompare != 0) previousCompare else compareValues(a.displayName, b.displayName) } }
