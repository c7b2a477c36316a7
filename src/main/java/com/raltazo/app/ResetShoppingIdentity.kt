/*
 * Passes the given identity string to the view model's resetShoppingIdentity.
 */
package com.raltazo.app

internal class ResetShoppingIdentity(
    private val viewModel: MainViewModel
) : (String) -> Unit {
  override fun invoke(identity: String) {
    viewModel.resetShoppingIdentity(identity)
  }
}
