package com.raltazo.app

import org.junit.Assert.assertEquals
import org.junit.Test

class AppStartTest : AppTestBase() {
    @Test
    fun startOpensHomeWithTheStandInsStoreCatalog() {
        launch()
        waitForText("Search by text")
        waitUntil { state.availableStores.isNotEmpty() }
        // Sorted by country name, then by display name.
        assertEquals(
            listOf("Alpen Bazar", "Donau Frisch", "Duna Piac", "Lipa Market", "Sava Tech"),
            state.availableStores.map { it.displayName }
        )
        // The store selector renders once the catalog is in state.
        waitForText("Selected stores")
    }
}
