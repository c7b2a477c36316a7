/*
 * On disposal, unregisters the shake listener from the SensorManager it was given.
 */
package com.raltazo.app

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

internal class ShakeToClearBoughtSensorDisposable(
    private val sensorManager: SensorManager,
    private val listener: ShakeToClearBoughtEffectListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Detaches the listener from every sensor it was registered for, so onSensorChanged stops
        // firing.
        sensorManager.unregisterListener(listener)
    }
}
