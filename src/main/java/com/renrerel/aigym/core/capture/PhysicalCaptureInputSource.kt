/*
 * Defines a sensor packet source with nullable readiness, timeline preparation and packet
 * subscription; the latter two take the expected authority.
 */
package com.renrerel.aigym.core.capture

import com.renrerel.aigym.telemetry.SensorPacket
import kotlinx.coroutines.flow.StateFlow

interface PhysicalCaptureInputSource {
    val readiness: StateFlow<PhysicalCaptureReadiness?>

    suspend fun prepareTimeline(expected: PhysicalCaptureAuthority): Boolean

    fun subscribe(
        expected: PhysicalCaptureAuthority,
        onPacket: (SensorPacket) -> Unit,
    ): AutoCloseable
}
