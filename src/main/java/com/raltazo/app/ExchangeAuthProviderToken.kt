/*
 * Passes an auth provider and its token on to the view model's exchangeAuthProviderToken, either
 * as a callable class or as a bound function reference.
 */
package com.raltazo.app

internal class ExchangeAuthProviderToken(
    private val viewModel: MainViewModel
) : (AuthProvider, String) -> Unit {
  override fun invoke(provider: AuthProvider, token: String) {
    viewModel.exchangeAuthProviderToken(provider, token)
  }
}

fun exchangeAuthProviderToken(viewModel: MainViewModel): (AuthProvider, String) -> Unit = viewModel::exchangeAuthProviderToken
