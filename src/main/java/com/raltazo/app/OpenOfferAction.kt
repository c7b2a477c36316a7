/*
 * Click callback that first reports an offer as opened and then asks the system to view its link.
 */
package com.raltazo.app

import android.content.Context
import android.content.Intent
import android.net.Uri

@Suppress("KotlinFunctionalInterfaceVariables")
internal class OpenOfferAction(
    val onOfferOpened: (OfferResult, Int) -> Unit,
    val offer: OfferResult,
    val index: Int,
    val context: Context
) : () -> Unit {
    override fun invoke() {
        // The position is reported one-based, so an index of 0 is passed as 1.
        onOfferOpened(offer, index + 1)
        // Prefer the affiliate link when the offer has one
        val target: String = offer.affiliateUrl ?: offer.url
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
    }
}
