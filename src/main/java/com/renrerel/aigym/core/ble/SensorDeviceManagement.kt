/*
 * Declares sensor lifecycle operations that each name the authority they act for; every one except
 * advisory reset also takes a `guardedDispatch` callback that receives a before-check and returns
 * a nullable Boolean. Implementations also inherit observation of sensor state, the packet stream
 * and health advisories.
 */
package com.renrerel.aigym.core.ble

import com.renrerel.aigym.core.capture.PhysicalCaptureAuthority
import com.renrerel.aigym.telemetry.SensorSide

/** Sensor lifecycle operations guarded by a [PhysicalCaptureAuthority]. */
interface SensorDeviceManagement : SensorDeviceObservationSource, SensorHealthObservationSource {
    fun resetAdvisory(authority: PhysicalCaptureAuthority)

    fun reconnectBoth(
        authority: PhysicalCaptureAuthority,
        guardedDispatch: (before: () -> Boolean) -> Boolean?,
    ): Boolean

    fun reconnectSide(
        authority: PhysicalCaptureAuthority,
        side: SensorSide,
        disconnectFirst: Boolean,
        guardedDispatch: (before: () -> Boolean) -> Boolean?,
    ): Boolean

    suspend fun calibrateAccelerometer(
        authority: PhysicalCaptureAuthority,
        side: SensorSide,
        guardedDispatch: (before: () -> Boolean) -> Boolean?,
    ): Boolean?
}
