/*
 * Opens a candidate's offer link with an ACTION_VIEW intent, started from the given context, so
 * whichever app handles that URL shows it.
 */
package com.raltazo.app

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class ShoppingItemEnrichmentOpenOffer(
    private val candidate: ShoppingItemEnrichmentCandidate,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Candidates without an offer link have nothing to open.
        val offerUrl = candidate.offerUrl ?: return
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(offerUrl)))
    }
}
