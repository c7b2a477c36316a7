package com.raltazo.app

/**
 * Bound to the given viewModel; takes the provider and its token string to exchange.
 */
fun exchangeAuthProviderToken(viewModel: MainViewModel): (AuthProvider, String) -> Unit = viewModel::exchangeAuthProviderToken
