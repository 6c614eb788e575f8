/*
 * Runs a once-per-second poll of a WT901 characteristic on a Handler. Each tick queues a height
 * read when shouldPollHeight allows it, then a quaternion read, then a battery voltage read when
 * Wt901BatteryPollSchedule says one is due, and finally posts the next tick. start begins the loop
 * and stop ends it; both bump a generation counter that already-posted ticks compare against.
 */
package com.renrerel.aigym.core.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import com.renrerel.aigym.telemetry.Wt901Protocol

internal class PeriodicGattPoller(
    private val handler: Handler,
    private val queue: GattOperationQueue,
    private val characteristic: () -> BluetoothGattCharacteristic?,
    private val current: () -> Boolean,
    private val shouldPollHeight: () -> Boolean = { true },
    private val hasBatteryLevel: () -> Boolean = { true },
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    private var active = false
    private var generation = 0L
    // Stays null until the first battery read, so the first tick that has a characteristic reads
    // the battery at once; stop resets it to null.
    private var lastBatteryAt: Long? = null

    fun start() {
        if (active) return
        active = true
        generation += 1
        tick(generation)
    }

    // Bumping the generation invalidates ticks that are already posted.
    fun stop() {
        active = false
        generation += 1
        lastBatteryAt = null
    }

    private fun tick(token: Long) {
        handler.postDelayed(
            {
                // A stale token, an inactive poller or current() returning false ends the loop
                // here without posting another tick.
                if (!active || token != generation || !current()) return@postDelayed
                characteristic()?.let { target ->
                    if (shouldPollHeight()) {
                        queue.write(target, Wt901Protocol.readHeight)
                    }
                    queue.write(target, Wt901Protocol.readQuaternion)

                    val now = nowMillis()
                    if (Wt901BatteryPollSchedule.shouldPoll(
                            nowMillis = now,
                            lastPollAtMillis = lastBatteryAt,
                            hasBatteryLevel = hasBatteryLevel(),
                        )
                    ) {
                        lastBatteryAt = now
                        queue.write(target, Wt901Protocol.readBatteryVoltage)
                    }
                }
                // The next tick is posted even when characteristic() returned null, so polling
                // resumes once the characteristic becomes available.
                tick(token)
            },
            INTERVAL_MILLIS,
        )
    }

    private companion object {
        const val INTERVAL_MILLIS = 1000L
    }
}
