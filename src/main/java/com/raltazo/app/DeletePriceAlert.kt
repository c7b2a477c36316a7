/*
 * Exposes the view model's price-alert deletion as a callback taking one String.
 */
package com.raltazo.app

fun deletePriceAlert(viewModel: MainViewModel): (String) -> Unit = viewModel::deletePriceAlert
