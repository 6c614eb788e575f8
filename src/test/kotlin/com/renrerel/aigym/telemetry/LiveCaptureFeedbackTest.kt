/*
 * Feeds LiveCaptureFeedback a synthetic 50 Hz bar-height trace from both sensors of one pair. It
 * checks the rep count, each rep's velocity and the velocity loss, and then that a packet from an
 * unknown sensor gives no snapshot. packet builds a motionless reading of 9.81 on z, so only the
 * height changes.
 */
package com.renrerel.aigym.telemetry

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveCaptureFeedbackTest {
    private val pair = PhysicalSensorPair("AA:00:00:00:00:01", "AA:00:00:00:00:02")
    private val start = Instant.parse("2026-01-01T10:00:00Z")
    /**
     * Raised for every packet from either side, so the notification and height-response indexes
     * stay unique and increasing.
     */
    private var heightIndex = 0uL

    @Test
    fun repsOfABarMotionAreCountedWithTheirVelocityLoss() {
        val feedback = LiveCaptureFeedback(pair)
        // Bar held at the top, then three reps of 0.5 m, each pressed more slowly.
        val heights = hold(0.5, 0.5) + listOf(0.6, 0.8, 1.0).flatMap { press ->
            move(0.5, 0.0, 1.0) + hold(0.0, 0.3) + move(0.0, 0.5, press) + hold(0.5, 0.5)
        } + move(0.5, 0.0, 1.0)
        var last: LiveCaptureFeedbackSnapshot? = null
        // Sample n is stamped 20 ms × n after start, and both sides get the same time and height.
        heights.forEachIndexed { sample, height ->
            val time = start.plusMillis(sample * 20L)
            listOf(SensorSide.LEFT, SensorSide.RIGHT).forEach { side ->
                feedback.accept(packet(side, time, height))?.let { last = it }
            }
        }

        val snapshot = checkNotNull(last)
        assertEquals(3, snapshot.provisionalRepCount)
        val velocities = snapshot.acceptedReps.map { it.velocityMps }
        // The three rises of 0.5 m take 0.6, 0.8 and 1.0 s, an average of about 0.83, 0.63 and 0.5
        // m/s. The first lies in 0.3..0.9, and the last is about 40 % slower.
        assertTrue(velocities.toString(), velocities[0] in 0.3..0.9)
        assertTrue(velocities.toString(), velocities[0] > velocities[1] && velocities[1] > velocities[2])
        // The first rep is the reference, so its loss is 0, and the set's loss equals the last
        // rep's.
        assertEquals(0.0, snapshot.acceptedReps[0].lossPercent, 0.0)
        assertEquals(snapshot.acceptedReps[2].lossPercent, snapshot.velocityLossPercent!!, 0.0)
        assertTrue(snapshot.velocityLossPercent!! > 20.0)

        // A sensor outside the pair is not observed.
        val stranger = packet(SensorSide.LEFT, start.plusSeconds(60), 0.0).copy(
            identity = SensorIdentity("BB:00:00:00:00:09", SensorIdentifierProvenance.HARDWARE),
        )
        // The stranger's packet comes 60 s later with a hardware identity outside the pair, and
        // accept gives null.
        assertNull(feedback.accept(stranger))
    }

    private fun hold(height: Double, seconds: Double) = List((seconds * 50).toInt()) { height }

    private fun move(from: Double, to: Double, seconds: Double): List<Double> {
        val samples = (seconds * 50).toInt()
        // The start value is left out and the last sample is exactly to: moving from 0.0 to 0.5
        // over 30 samples gives 0.0167, 0.0333 … 0.5.
        return List(samples) { from + (to - from) * (it + 1) / samples }
    }

    private fun packet(side: SensorSide, time: Instant, height: Double): SensorPacket {
        heightIndex += 1uL
        val identity = if (side == SensorSide.LEFT) pair.leftIdentity else pair.rightIdentity
        // Heights carry a 120 m offset, so the feedback has only changes in height to go by.
        return SensorPacket(
            timestamp = time,
            side = side,
            accelerationX = 0.0,
            accelerationY = 0.0,
            accelerationZ = 9.81,
            gyroX = 0.0,
            gyroY = 0.0,
            gyroZ = 0.0,
            roll = 0.0,
            pitch = 0.0,
            yaw = 0.0,
            quaternion = null,
            heightMeters = height + 120.0,
            provenance = PacketProvenance(
                receivedAt = time,
                notificationIndex = heightIndex,
                frameIndexInNotification = 0,
                sensorSequence = null,
                sensorSampleTime = time,
                confirmedRateHz = 200.0,
                requestedRateHz = 200.0,
                rateCommandAcknowledged = true,
                heightResponseReceivedAt = time,
                heightResponseIndex = heightIndex,
                quaternionResponseReceivedAt = null,
                quaternionResponseIndex = null,
            ),
            frameType = "0xEF",
            identity = SensorIdentity(identity, SensorIdentifierProvenance.HARDWARE),
            source = CaptureSource.PHYSICAL,
        )
    }
}
