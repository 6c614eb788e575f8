/*
 * Turns a stream of sensor frames into a running rate verdict. It is fed either by a device clock
 * that counts milliseconds within a minute (ingest) or by host arrival instants alone
 * (ingestHostArrival). Both feeds share one mode field, and a frame from the other feed clears all
 * state, so only one kind of history is held at a time. Each accepted frame is appended to a deque
 * trimmed to about the last two seconds, and the snapshot is recomputed from the first and last
 * retained entries. Any break in continuity restarts the window, so results stay MEASURING until
 * two unbroken seconds have built up.
 */
package com.renrerel.aigym.telemetry

import java.time.Duration
import java.time.Instant
import kotlin.math.min

class SensorRateValidator {
    private var lastRawMilliseconds: Int? = null
    /**
     * Keeps growing past 60,000 across minute wraps, giving one continuous timeline that starts at
     * the first frame's raw value.
     */
    private var lastUnwrappedMilliseconds: Long? = null
    /**
     * This and anchorReceivedAt pair the first frame's unwrapped clock with its arrival instant,
     * so later clock values can be mapped onto host time.
     */
    private var anchorUnwrappedMilliseconds: Long? = null
    private var anchorReceivedAt: Instant? = null
    private var mode: ValidationMode? = null
    private val samples = ArrayDeque<Sample>()
    private val hostArrivalSamples = ArrayDeque<Instant>()

    /**
     * Clears both windows, the mode and the anchors, so the next frame of either feed starts a new
     * measurement.
     */
    fun reset() {
        samples.clear()
        hostArrivalSamples.clear()
        mode = null
        lastRawMilliseconds = null
        lastUnwrappedMilliseconds = null
        anchorUnwrappedMilliseconds = null
        anchorReceivedAt = null
    }

    fun ingest(
        clockMillisecondsWithinMinute: Int,
        receivedAt: Instant
    ): SensorRateObservation? {
        if (
            clockMillisecondsWithinMinute !in
            0..<CLOCK_CYCLE_MILLIS
        ) {
            // Out-of-range values are dropped without touching any state.
            return null
        }
        if (mode == ValidationMode.HOST_ARRIVAL) reset()
        mode = ValidationMode.CLOCK

        val previousRaw = lastRawMilliseconds
        val previousUnwrapped = lastUnwrappedMilliseconds
        val unwrapped = if (
            previousRaw != null && previousUnwrapped != null
        ) {
            val delta = clockMillisecondsWithinMinute - previousRaw
            // A large backwards step means the minute counter wrapped around.
            val normalizedDelta = when {
                // Example: the previous raw value is 59,990 and the new one is 4, so delta is
                // -59,986; adding 60,000 gives a forward step of 14.
                delta < -CLOCK_CYCLE_MILLIS / 2 ->
                    delta + CLOCK_CYCLE_MILLIS.toInt()

                else -> delta
            }
            when {
                normalizedDelta in 1..MAXIMUM_CONTINUOUS_GAP_MILLIS ->
                    previousUnwrapped + normalizedDelta

                else -> {
                    // Repeated, reordered or too distant frames restart the measurement.
                    reset()
                    // After reset both previous values are null, so this call takes the
                    // first-frame branch and recurses only once.
                    return ingest(
                        clockMillisecondsWithinMinute,
                        receivedAt
                    )
                }
            }
        } else {
            clockMillisecondsWithinMinute.toLong().also {
                anchorUnwrappedMilliseconds = it
                anchorReceivedAt = receivedAt
            }
        }

        lastRawMilliseconds = clockMillisecondsWithinMinute
        lastUnwrappedMilliseconds = unwrapped
        samples.addLast(
            Sample(
                unwrappedMilliseconds = unwrapped,
                receivedAt = receivedAt
            )
        )
        trimWindow(unwrapped)
        val anchorClock = checkNotNull(anchorUnwrappedMilliseconds)
        val anchorInstant = checkNotNull(anchorReceivedAt)
        // Example: the anchor clock is 59,990, received at T; a later unwrapped 60,004 maps to T
        // plus 14 ms, so the spacing follows the device clock.
        val sourceClockInstant =
            anchorInstant.plusMillis(unwrapped - anchorClock)
        return SensorRateObservation(
            sourceClockInstant,
            clockSnapshot()
        )
    }

    fun ingestHostArrival(
        receivedAt: Instant
    ): SensorRateObservation {
        if (mode == ValidationMode.CLOCK) reset()
        val previous = hostArrivalSamples.lastOrNull()
        if (previous != null) {
            val elapsedNanos =
                Duration.between(previous, receivedAt).toNanos()
            // Gaps above 500 ms or going backwards make this stream noncontinuous.
            if (
                elapsedNanos < 0L ||
                elapsedNanos > MAXIMUM_HOST_ARRIVAL_GAP_NANOS
            ) {
                // The reset empties hostArrivalSamples, so this arrival becomes the first of a
                // fresh window.
                reset()
            }
        }
        mode = ValidationMode.HOST_ARRIVAL
        hostArrivalSamples.addLast(receivedAt)
        trimHostArrivalWindow(receivedAt)
        return SensorRateObservation(
            sampleTime = receivedAt,
            snapshot = hostArrivalSnapshot()
        )
    }

    fun currentSnapshot(
        now: Instant = Instant.now()
    ): SensorRateSnapshot {
        // Both branches hand the snapshot to evaluatedAt with the caller's time, which the
        // observations returned by ingest calls do not get.
        return when (mode) {
            ValidationMode.HOST_ARRIVAL -> hostArrivalSnapshot()
            // With no mode yet, the sample queue is empty and clockSnapshot returns
            // SensorRateSnapshot.Measuring.
            ValidationMode.CLOCK, null -> clockSnapshot()
        }.evaluatedAt(now)
    }

    /**
     * Keeps at least two samples, and the first retained one is the latest sample at or before
     * latest minus 2,000. Example: with samples every 5 ms up to 2,010, samples 0 and 5 are
     * dropped and the window spans 10 to 2,010, exactly 2,000 ms.
     */
    private fun trimWindow(latest: Long) {
        val retentionStart = latest - 2_000L
        // Drop leading samples while the next one still reaches back 2 s.
        while (
            samples.size > 2 &&
            samples[1].unwrappedMilliseconds <= retentionStart
        ) {
            samples.removeFirst()
        }
    }

    private fun trimHostArrivalWindow(latest: Instant) {
        val retentionStart = latest.minusMillis(
            2_000L
        )
        // Same rule as trimWindow; an arrival exactly 2 s older than the latest can remain first.
        while (
            hostArrivalSamples.size > 2 &&
            !hostArrivalSamples[1].isAfter(retentionStart)
        ) {
            hostArrivalSamples.removeFirst()
        }
    }

    private fun clockSnapshot(): SensorRateSnapshot {
        val first = samples.firstOrNull()
            ?: return SensorRateSnapshot.Measuring
        val last = samples.lastOrNull()
            ?: return SensorRateSnapshot.Measuring
        val spanMilliseconds =
            last.unwrappedMilliseconds - first.unwrappedMilliseconds
        val elapsedSeconds = spanMilliseconds / 1_000.0
        // A window shorter than 2,000 ms on the device clock gives no rate, only its current
        // length.
        if (
            spanMilliseconds <= 0L ||
            spanMilliseconds <
            2_000L
        ) {
            return SensorRateSnapshot(
                state = SensorRateValidationState.MEASURING,
                measuredRateHz = null,
                completeness = null,
                windowDurationSeconds = elapsedSeconds,
                lastReceivedAt = last.receivedAt
            )
        }

        // Confidence is the share of the expected 5 ms steps actually received.
        val expectedPackets =
            spanMilliseconds.toDouble() / EXPECTED_STEP_MILLIS
        val completeness = min(
            1.0,
            (samples.size - 1).toDouble() / expectedPackets
        )
        // The rate counts steps over device clock time, not host time. Example: 401 samples over
        // 2,000 ms give 400 steps, 200 Hz, and a completeness of 400 / 400 = 1.0.
        val eventRate =
            (samples.size - 1).toDouble() / elapsedSeconds
        val validationState =
            if (eventRate >= 80.0) {
                SensorRateValidationState
                    .COMPATIBLE_HIGH_RATE
            } else {
                SensorRateValidationState.INVALID
            }
        return SensorRateSnapshot(
            state = validationState,
            measuredRateHz = eventRate,
            completeness = completeness,
            windowDurationSeconds = elapsedSeconds,
            lastReceivedAt = last.receivedAt
        )
    }

    private fun hostArrivalSnapshot(): SensorRateSnapshot {
        val first = hostArrivalSamples.firstOrNull()
            ?: return SensorRateSnapshot.Measuring
        val last = hostArrivalSamples.lastOrNull()
            ?: return SensorRateSnapshot.Measuring
        val spanNanos =
            Duration.between(first, last).toNanos()
        val elapsedSeconds = spanNanos / 1_000_000_000.0
        if (
            spanNanos <= 0L ||
            spanNanos <
            2_000_000_000L
        ) {
            return SensorRateSnapshot(
                state = SensorRateValidationState.MEASURING,
                measuredRateHz = null,
                completeness = null,
                windowDurationSeconds = elapsedSeconds,
                lastReceivedAt = last
            )
        }
        // Example: 101 arrivals over 2.0 s give 50 Hz; 121 arrivals give 60 Hz, which falls
        // outside 45..55 and is INVALID.
        val eventRate =
            (hostArrivalSamples.size - 1) / elapsedSeconds
        // Fifty arrivals per second are expected; the clamp keeps faster streams at a confidence
        // of 1.0.
        val expectedPackets =
            50.0 * elapsedSeconds
        val confidence = min(
            1.0,
            (hostArrivalSamples.size - 1) / expectedPackets
        )
        val state =
            if (eventRate in MINIMUM_CL50_RATE_HZ..MAXIMUM_CL50_RATE_HZ) {
                SensorRateValidationState
                    .COMPATIBLE_HIGH_RATE
            } else {
                SensorRateValidationState.INVALID
            }
        return SensorRateSnapshot(
            state = state,
            measuredRateHz = eventRate,
            completeness = confidence,
            windowDurationSeconds = elapsedSeconds,
            lastReceivedAt = last
        )
    }

    private data class Sample(
        val unwrappedMilliseconds: Long,
        val receivedAt: Instant
    )

    private enum class ValidationMode {
        CLOCK,
        HOST_ARRIVAL
    }

    companion object {
        private const val CLOCK_CYCLE_MILLIS = 60_000L
        private const val EXPECTED_STEP_MILLIS = 5.0
        private const val MAXIMUM_CONTINUOUS_GAP_MILLIS = 1_000
        private const val MAXIMUM_HOST_ARRIVAL_GAP_NANOS =
            500_000_000L
        /**
         * This bound and the next are public and inclusive; only the host-arrival feed checks
         * them.
         */
        const val MINIMUM_CL50_RATE_HZ = 45.0
        const val MAXIMUM_CL50_RATE_HZ = 55.0
    }
}
