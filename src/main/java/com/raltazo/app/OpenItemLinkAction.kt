/*
 * Launches a view intent for the stored link string, so the system picks which app opens it.
 */
package com.raltazo.app

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenItemLinkAction(
    private val context: Context,
    private val itemLink: String
) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(itemLink)))
    }
}
