/*
 * Holds the default ship-to country, which is the device country when it is two characters long
 * and "SI" otherwise, and the default language code.
 */
package com.raltazo.app

import java.util.Locale

internal fun defaultShipToCountry(): String = Locale.getDefault().country.trim().uppercase(Locale.US)
    .takeIf { it.length == 2 } ?: "SI"

const val DEFAULT_LANGUAGE_CODE = "en"
