/*
 * Exposes offer-click tracking as a callback taking the offer and an optional Int.
 */
package com.raltazo.app

fun trackOfferClick(viewModel: MainViewModel): (OfferResult, Int?) -> Unit = viewModel::trackOfferClick
