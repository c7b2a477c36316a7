/*
 * Opens the price alert link in a viewing app when it is invoked.
 */
package com.raltazo.app

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenPriceAlertLinkAction(
    private val alertLink: String?,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // A null link makes this a no-op.
        val link = alertLink ?: return
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }
}
