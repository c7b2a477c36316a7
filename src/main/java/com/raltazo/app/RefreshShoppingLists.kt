/*
 * Exposes the view model's shopping-list refresh as a no-argument callback.
 */
package com.raltazo.app

fun refreshShoppingLists(viewModel: MainViewModel): () -> Unit = viewModel::refreshShoppingLists
