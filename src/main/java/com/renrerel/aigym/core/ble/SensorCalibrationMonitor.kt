/*
 * Tracks, per known sensor side, whether a still physical sensor reports a stable gravity
 * magnitude away from 9.81. Acceleration magnitudes fill a 96-sample window per side; a window
 * whose standard deviation is below 0.05 adds its median to a rolling list of at most 24 medians.
 * Once 8 medians exist and their spread is under 0.15, the median of medians is compared with
 * 9.81, and sides more than 2% off are kept with that estimate. Movement discards the pending
 * window, `suspects` returns a copy, and `reset` clears all three maps.
 */
package com.renrerel.aigym.core.ble

import com.renrerel.aigym.telemetry.CaptureSource
import com.renrerel.aigym.telemetry.SensorPacket
import com.renrerel.aigym.telemetry.SensorSide
import kotlin.math.abs
import kotlin.math.sqrt

/** Flags a stationary sensor whose gravity magnitude is stable but materially outside 9.81. */
class SensorCalibrationMonitor {
    private companion object {
        const val GRAVITY = 9.81
        const val WINDOW = 96
        const val MIN_WINDOWS = 8
        const val MAX_WINDOWS = 24
        const val STILL_GYRO = 2.0
        const val MAX_STDDEV = 0.05
        const val MAX_SPREAD = 0.15
        const val TOLERANCE = 0.02
    }

    private val pending = mutableMapOf<SensorSide, ArrayDeque<Double>>()
    private val medians = mutableMapOf<SensorSide, ArrayDeque<Double>>()
    private val suspected = mutableMapOf<SensorSide, Double>()

    fun ingest(packet: SensorPacket) {
        val side = packet.side.takeUnless { it == SensorSide.UNKNOWN } ?: return
        if (packet.source != CaptureSource.PHYSICAL) return
        if (!packet.accelerationX.isFinite() || !packet.accelerationY.isFinite() ||
            !packet.accelerationZ.isFinite()
        ) {
            return
        }
        // Gyro magnitude is only computed when all three axes are present; otherwise it is null
        // and the stillness check is skipped.
        val gyroscope = listOfNotNull(packet.gyroX, packet.gyroY, packet.gyroZ)
            .takeIf { it.size == 3 }
            ?.let { sqrt(it[0] * it[0] + it[1] * it[1] + it[2] * it[2]) }
        // A moving sensor invalidates the window being collected; missing gyro data does not.
        if (gyroscope != null && (!gyroscope.isFinite() || gyroscope >= STILL_GYRO)) {
            pending.remove(side)
            return
        }

        val window = pending.getOrPut(side) { ArrayDeque(WINDOW) }
        window += sqrt(
            packet.accelerationX * packet.accelerationX +
                packet.accelerationY * packet.accelerationY +
                packet.accelerationZ * packet.accelerationZ,
        )
        if (window.size < WINDOW) return
        val values = window.toList()
        window.clear()
        if (values.standardDeviation() >= MAX_STDDEV) return

        val recent = medians.getOrPut(side) { ArrayDeque(MAX_WINDOWS) }
        // Drops the oldest median so the list never grows past 24.
        if (recent.size == MAX_WINDOWS) recent.removeFirst()
        recent += values.median()
        if (recent.size < MIN_WINDOWS) return
        // An unsteady set of medians clears any earlier suspicion instead of leaving a stale
        // estimate.
        if (recent.max() - recent.min() >= MAX_SPREAD) {
            suspected.remove(side)
            return
        }
        val estimate = recent.median()
        // For example, an estimate of 10.2 gives 0.39 / 9.81 ≈ 0.040, above 0.02, so the side is
        // suspected; 9.95 gives about 0.014 and clears it.
        if (abs(estimate - GRAVITY) / GRAVITY <= TOLERANCE) {
            suspected.remove(side)
        } else {
            suspected[side] = estimate
        }
    }

    fun suspects(): Map<SensorSide, Double> = suspected.toMap()

    fun reset() {
        pending.clear()
        medians.clear()
        suspected.clear()
    }

    private fun List<Double>.standardDeviation(): Double {
        val average = average()
        // Population standard deviation: the sum of squared deviations is divided by the count,
        // not by the count minus one.
        return sqrt(fold(0.0) { acc, value -> acc + (value - average) * (value - average) } / size)
    }

    private fun List<Double>.median(): Double {
        val sorted = sorted()
        val middle = sorted.size / 2
        // With an even count the two middle values are averaged, so a list of 96 uses elements 47
        // and 48.
        return if (sorted.size % 2 == 0) (sorted[middle - 1] + sorted[middle]) / 2 else sorted[middle]
    }
}
