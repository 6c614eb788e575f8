/*
 * Suspending single-method contract, implementable as a lambda, that calibrates one sensor side
 * under a capture authority and returns a Boolean.
 */
package com.renrerel.aigym.feature.sensors.calibration

import com.renrerel.aigym.core.capture.PhysicalCaptureAuthority
import com.renrerel.aigym.telemetry.SensorSide

fun interface SensorCalibrationCommand {
    suspend fun calibrate(
        authority: PhysicalCaptureAuthority,
        side: SensorSide,
    ): Boolean
}
