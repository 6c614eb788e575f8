/*
 * Holds one measurement of how fast sensor packets arrive and whether that rate was accepted.
 * evaluatedAt marks the snapshot STALE once the last packet is older than FRESHNESS_MILLIS.
 * confirmedDeliveredRateHz exposes the rate only while the state is COMPATIBLE_HIGH_RATE.
 */
package com.renrerel.aigym.telemetry

import java.time.Duration
import java.time.Instant

data class SensorRateSnapshot(
    val state: SensorRateValidationState,
    val measuredRateHz: Double?,
    val completeness: Double?,
    val windowDurationSeconds: Double,
    val lastReceivedAt: Instant?,
) {
    val isCompatibleHighRate: Boolean
        get() = state == SensorRateValidationState.COMPATIBLE_HIGH_RATE

    /**
     * Null for every other state, so a rate that was measured but rejected is never reported as
     * delivered.
     */
    val confirmedDeliveredRateHz: Double?
        get() = measuredRateHz.takeIf { isCompatibleHighRate }

    fun evaluatedAt(now: Instant): SensorRateSnapshot {
        val lastReceived = lastReceivedAt
        // A null timestamp also counts as stale. For example, a last packet at 1.000 s checked at
        // 1.600 s is 600 ms old, which is over 500, so the result is STALE.
        return if (lastReceived != null && Duration.between(lastReceived, now).toMillis() <= FRESHNESS_MILLIS) {
            this
        } else {
            copy(state = SensorRateValidationState.STALE)
        }
    }

    companion object {
        const val MINIMUM_COMPATIBLE_RATE_HZ = 80.0
        const val VALIDATION_WINDOW_MILLIS = 2_000L
        const val FRESHNESS_MILLIS = 500L
        const val REQUESTED_PACKAGE_RATE_HZ = 200.0

        val Measuring = SensorRateSnapshot(
            state = SensorRateValidationState.MEASURING,
            measuredRateHz = null,
            completeness = null,
            windowDurationSeconds = 0.0,
            lastReceivedAt = null,
        )
    }
}
