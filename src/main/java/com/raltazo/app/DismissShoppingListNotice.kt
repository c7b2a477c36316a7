/*
 * Exposes the view model's shopping-list notice dismissal as a no-argument callback.
 */
package com.raltazo.app

fun dismissShoppingListNotice(viewModel: MainViewModel): () -> Unit = viewModel::dismissShoppingListNotice
