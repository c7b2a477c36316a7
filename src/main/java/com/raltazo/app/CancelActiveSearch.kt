/*
 * Exposes the view model's cancel-active-search action as a plain callback.
 */
package com.raltazo.app

fun cancelActiveSearch(viewModel: MainViewModel): () -> Unit = viewModel::cancelActiveSearch
