/*
 * Tracks the health of each bound side's sensor stream from ingested packets and answers three
 * questions: whether all sides are ready, whether their sample rates diverge, and which connection
 * issues to report. ingest lazily creates and updates one Stream record per side, and the query
 * methods compare those records against a caller-supplied now. A side is ready once it has its
 * required sample count and both IMU and quaternion arrivals are at most one second old. clear
 * drops one side or all sides, which restarts their counts and rates.
 */
package com.renrerel.aigym.core.ble

import com.renrerel.aigym.telemetry.SensorPacket
import com.renrerel.aigym.telemetry.SensorSide
import java.time.Duration
import java.time.Instant
import java.util.EnumMap

internal class BleStreamHealth {

    /**
     * Holds one Stream per side; a Stream is created on the first ingest and removed only by
     * clear.
     */
    private val streams = EnumMap<BoundSide, Stream>(BoundSide::class.java)

    fun clear(side: BoundSide? = null) {
        if (side == null) {
            streams.clear()
        } else {
            streams.remove(side)
        }
    }

    fun ingest(side: BoundSide, packet: SensorPacket) {
        val stream = streams.getOrPut(side, ::Stream)
        stream.sampleCount += 1
        // This flag is overwritten on every packet, so the latest packet decides the required
        // sample count and whether quaternions are checked.
        stream.isHeightlessCl50 = packet.isHeightlessCl50
        val sampleTime = packet.effectiveSampleTime
        if (stream.firstSampleAt == null) {
            stream.firstSampleAt = sampleTime
        }
        stream.lastSampleAt = sampleTime
        // Freshness uses arrival time, while rate uses the sample time stored above.
        stream.lastImuAt = packet.provenance.receivedAt
        if (packet.quaternion?.isUsable == true) {
            val receivedAt = packet.provenance.quaternionResponseReceivedAt
            // Comparing against Instant.MIN lets the first usable quaternion through; after that
            // the time only moves forward, so a late response never moves it back.
            if (receivedAt != null && receivedAt > (stream.lastQuaternionAt ?: Instant.MIN)) {
                stream.lastQuaternionAt = receivedAt
            }
        }
    }

    // Heightless CL50 streams carry no quaternions, so only their IMU freshness is checked.
    fun requiredStreamsPresent(now: Instant): Boolean = BoundSide.entries.all { side ->
        val stream = streams[side] ?: return@all false
        stream.sampleCount >= stream.requiredSamples() &&
            stream.lastImuAt?.let { Duration.between(it, now) <= MAX_AGE } == true &&
            (stream.isHeightlessCl50 ||
                stream.lastQuaternionAt?.let { Duration.between(it, now) <= MAX_AGE } == true)
    }

    fun rateMismatched(): Boolean {
        // A missing side counts as 0 Hz, which after sorting puts zero in rates[0] and skips the
        // ratio check.
        val rates = BoundSide.entries.map { streams[it]?.rateHz() ?: 0.0 }.sorted()
        return rates[0] > 0.0 && rates[1] / rates[0] > MAX_RATIO
    }

    fun connectionIssues(now: Instant): List<SensorConnectionIssue> {
        val ready = BoundSide.entries.all { side ->
            val stream = streams[side] ?: return@all false
            stream.sampleCount >= stream.requiredSamples()
        }
        // Nothing is reported until every side reaches its required sample count. A side with a
        // stale IMU gets only MissingIMU, because its quaternion check is skipped.
        if (!ready) return emptyList()
        val rates = mutableListOf<SensorConnectionIssue>()
        for (side in BoundSide.entries) {
            val stream = streams[side] ?: continue
            val sensorSide = if (side == BoundSide.LEFT) SensorSide.LEFT else SensorSide.RIGHT
            val imuFresh = stream.lastImuAt?.let { Duration.between(it, now) <= MAX_AGE } == true
            if (!imuFresh) {
                rates += SensorConnectionIssue.MissingIMU(sensorSide)
                continue
            }
            val quaternionFresh = stream.isHeightlessCl50 ||
                stream.lastQuaternionAt?.let { Duration.between(it, now) <= MAX_AGE } == true
            if (!quaternionFresh) rates += SensorConnectionIssue.MissingQuaternion(sensorSide)
        }
        val left = streams[BoundSide.LEFT]?.rateHz() ?: 0.0
        val right = streams[BoundSide.RIGHT]?.rateHz() ?: 0.0
        val high = maxOf(left, right); val low = minOf(left, right)
        // Example: 100 Hz against 75 Hz gives a ratio of 1.33, which is above 1.25, so
        // MismatchedRates(100.0, 75.0) is added.
        if (low > 0.0 && high / low > MAX_RATIO) {
            rates += SensorConnectionIssue.MismatchedRates(high, low)
        }
        return rates.toList()
    }

    private data class Stream(
        var sampleCount: Int = 0,
        var isHeightlessCl50: Boolean = false,
        var firstSampleAt: Instant? = null,
        var lastSampleAt: Instant? = null,
        var lastImuAt: Instant? = null,
        var lastQuaternionAt: Instant? = null,
    ) {
        fun requiredSamples(): Int = if (isHeightlessCl50) CL50_SAMPLES else SAMPLES

        fun rateHz(): Double {
            val first = firstSampleAt ?: return 0.0
            val last = lastSampleAt ?: return 0.0
            val seconds = Duration.between(first, last).toNanos() / 1_000_000_000.0
            // Divides the number of intervals, not samples, by the span: 201 samples over 2
            // seconds give 100 Hz, and a zero span gives 0.0.
            return if (seconds > 0.0) (sampleCount - 1) / seconds else 0.0
        }
    }

    private companion object {
        const val SAMPLES: Int = 200
        const val CL50_SAMPLES: Int = 100
        const val MAX_RATIO: Double = 1.25
        val MAX_AGE: Duration = Duration.ofSeconds(1)
    }
}
