/*
 * Exposes the latest sensor state as a StateFlow that may hold null, plus a packet subscription
 * tied to an expected authority and optionally one side, returning a closeable handle or null.
 */
package com.renrerel.aigym.core.ble

import com.renrerel.aigym.core.capture.PhysicalCaptureAuthority
import com.renrerel.aigym.telemetry.SensorPacket
import com.renrerel.aigym.telemetry.SensorSide
import kotlinx.coroutines.flow.StateFlow

/** Observation of sensor state and of the sensor packet stream. */
interface SensorDeviceObservationSource {
    val sensorObservation: StateFlow<SensorObservationSnapshot?>

    fun subscribeSensorPackets(
        expected: PhysicalCaptureAuthority,
        side: SensorSide? = null,
        onPacket: (SensorPacket) -> Unit,
    ): AutoCloseable?
}
