/*
 * Runs two app-wide setup calls at process start: the notification channel first, then push
 * initialization.
 */
package com.raltazo.app

import android.app.Application

class RaltaZoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ensurePriceAlertNotificationChannel(this)
        initializeFirebasePush(this)
    }
}
