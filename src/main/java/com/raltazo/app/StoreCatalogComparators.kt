package com.raltazo.app

/**
 * Primary sort key for the store catalog: country name, compared with compareValues.
 */
internal class StoreCatalogCountryNameComparator<T> : Comparator<StoreCatalogEntry> { override fun compare(a: StoreCatalogEntry, b: StoreCatalogEntry): Int = compareValues(a.countryName, b.countryName) }
