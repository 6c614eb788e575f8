/*
 * Exercises SensorRateValidator with two inputs. One is sensor clock readings in milliseconds
 * within a minute, which wrap at 60 000; the other is host arrival times. clockRun starts the
 * clock at 59 000, so each run crosses the wrap. The tests check which rates are confirmed, which
 * stay measuring and when arrivals go stale.
 */
package com.renrerel.aigym.telemetry

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SensorRateValidatorTest {
    private val start = Instant.parse("2026-01-01T10:00:00Z")

    private fun clockRun(validator: SensorRateValidator, stepMillis: Int, count: Int, firstClock: Int = 59_000): SensorRateObservation? {
        var last: SensorRateObservation? = null
        repeat(count) { index ->
            val clock = (firstClock + index * stepMillis) % 60_000
            last = validator.ingest(clock, start.plusMillis((index * stepMillis).toLong()))
        }
        return last
    }

    @Test
    fun sensorClockAt200HzAcrossTheMinuteWrapIsCompatible() {
        val validator = SensorRateValidator()
        // 401 readings 5 ms apart span 2 000 ms, which gives 200 Hz and a sample time 2 s after
        // start.
        val observation = clockRun(validator, stepMillis = 5, count = 401)!!

        assertEquals(SensorRateValidationState.COMPATIBLE_HIGH_RATE, observation.snapshot.state)
        assertEquals(200.0, observation.snapshot.confirmedDeliveredRateHz!!, 1e-9)
        assertEquals(1.0, observation.snapshot.completeness!!, 1e-9)
        // The sample time follows the sensor clock from the first receive time.
        assertEquals(start.plusMillis(2_000), observation.sampleTime)
        assertEquals(200.0, observation.toRateProvenance(200.0, true).confirmedDeliveredRateHz!!, 1e-9)
    }

    @Test
    fun slowShortOrBrokenClockRunsAreNotConfirmed() {
        // A 20 ms step is 50 Hz on the sensor clock, and 300 readings at 5 ms span only 1 495 ms.
        val slow = clockRun(SensorRateValidator(), stepMillis = 20, count = 101)!!.snapshot
        assertEquals(SensorRateValidationState.INVALID, slow.state)
        assertNull(slow.confirmedDeliveredRateHz)

        val short = clockRun(SensorRateValidator(), stepMillis = 5, count = 300)!!.snapshot
        assertEquals(SensorRateValidationState.MEASURING, short.state)

        val validator = SensorRateValidator()
        clockRun(validator, stepMillis = 5, count = 401)
        // A repeated clock value restarts the window.
        val repeated = validator.ingest((59_000 + 400 * 5) % 60_000, start.plusMillis(2_005))!!
        assertEquals(SensorRateValidationState.MEASURING, repeated.snapshot.state)
        assertNull(validator.ingest(60_000, start))
    }

    @Test
    fun hostArrivalsMustStayNearFiftyHertzAndFresh() {
        val validator = SensorRateValidator()
        var snapshot = SensorRateSnapshot.Measuring
        // 101 arrivals 20 ms apart are 50 Hz. The last one comes at 2 000 ms, so the snapshot
        // holds at 2 500 and is stale at 2 501.
        for (index in 0..100) snapshot = validator.ingestHostArrival(start.plusMillis(index * 20L)).snapshot
        assertEquals(SensorRateValidationState.COMPATIBLE_HIGH_RATE, snapshot.state)
        assertEquals(50.0, snapshot.measuredRateHz!!, 1e-9)
        assertEquals(SensorRateValidationState.COMPATIBLE_HIGH_RATE, validator.currentSnapshot(start.plusMillis(2_500)).state)
        assertEquals(SensorRateValidationState.STALE, validator.currentSnapshot(start.plusMillis(2_501)).state)

        val fast = SensorRateValidator()
        // Arrivals every 10 ms are 100 Hz, which the validator rejects.
        for (index in 0..200) snapshot = fast.ingestHostArrival(start.plusMillis(index * 10L)).snapshot
        assertEquals(SensorRateValidationState.INVALID, snapshot.state)
    }
}
