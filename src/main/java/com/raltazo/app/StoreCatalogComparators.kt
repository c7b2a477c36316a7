/*
 * Comparators for sorting the store catalog. One orders stores by country name; the other applies
 * a given comparator first and breaks its ties by display name, using compareValues, which sorts
 * nulls first.
 */
package com.raltazo.app

internal class StoreCatalogCountryNameComparator : Comparator<StoreCatalogEntry> { override fun compare(a: StoreCatalogEntry, b: StoreCatalogEntry): Int = compareValues(a.countryName, b.countryName) }

internal class StoreCatalogDisplayNameThenComparator(private val comparator: Comparator<StoreCatalogEntry>) : Comparator<StoreCatalogEntry> { override fun compare(a: StoreCatalogEntry, b: StoreCatalogEntry): Int { val previousCompare = comparator.compare(a, b); return if (previousCompare != 0) previousCompare else compareValues(a.displayName, b.displayName) } }
