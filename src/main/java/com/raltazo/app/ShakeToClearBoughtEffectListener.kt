package com.raltazo.app

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sqrt

/**
 * The last shake time is held by the caller, so its cooldown carries over to a new listener.
 */
internal class ShakeToClearBoughtEffectListener(
    private val lastShakeTimestamp: AtomicLong,
    private val onShake: () -> Unit,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        val values = event.values ?: return
        // All three axes are needed. Events with shorter value arrays are ignored.
        if (values.size < 3) return
        val gX = values[0] / SensorManager.GRAVITY_EARTH
        val gY = values[1] / SensorManager.GRAVITY_EARTH
        val gZ = values[2] / SensorManager.GRAVITY_EARTH
        // This is the magnitude in g. A device at rest reading (0, 0, 9.81) gives about 1.0, so
        // reaching 2.7 takes a sharp jolt.
        val gForce = sqrt((gX * gX + gY * gY + gZ * gZ).toDouble())
        val now = System.currentTimeMillis()
        // A shake is at least 2.7 g, reported no more than once every 1400 ms
        if (gForce >= 2.7 && now - lastShakeTimestamp.get() > 1400L) {
            lastShakeTimestamp.set(now)
            onShake()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
