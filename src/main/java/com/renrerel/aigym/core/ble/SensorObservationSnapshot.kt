/*
 * Holds a capture authority together with the set of connected sensor sides.
 */
package com.renrerel.aigym.core.ble

import com.renrerel.aigym.core.capture.PhysicalCaptureAuthority
import com.renrerel.aigym.telemetry.SensorSide

/**
 * Equality compares both fields, and set comparison ignores element order.
 */
data class SensorObservationSnapshot(
    val authority: PhysicalCaptureAuthority,
    val connectedSides: Set<SensorSide>,
)
