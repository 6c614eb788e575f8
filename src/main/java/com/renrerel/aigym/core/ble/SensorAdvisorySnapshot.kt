package com.renrerel.aigym.core.ble

import com.renrerel.aigym.core.capture.PhysicalCaptureAuthority
import com.renrerel.aigym.telemetry.SensorSide

/** Sensor health advisories reported for [authority]. */
data class SensorAdvisorySnapshot(
    val authority: PhysicalCaptureAuthority,
    val issues: List<SensorConnectionIssue>,
    val suspectSides: Map<SensorSide, Double>,
)
