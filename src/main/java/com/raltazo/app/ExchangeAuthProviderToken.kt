package com.raltazo.app

private class ExchangeAuthProviderToken(
    private val viewModel: MainViewModel
) : (AuthProvider, String) -> Unit {
  override fun invoke(provider: AuthProvider, token: String) {
    // Forwards provider and token unchanged, adding no checks of its own.
    viewModel.exchangeAuthProviderToken(provider, token)
  }
}
