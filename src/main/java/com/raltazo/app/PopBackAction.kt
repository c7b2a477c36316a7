/*
 * Pops the navigation back stack once each time it is invoked.
 */
package com.raltazo.app

import androidx.navigation.NavHostController

internal class PopBackAction(
    private val navController: NavHostController
) : () -> Unit {
  override fun invoke() {
    navController.popBackStack()
  }
}
