/*
 * Immutable capture-readiness snapshot; omitted arguments leave interruptedSide null and
 * liveHeightAvailable true.
 */
package com.renrerel.aigym.core.capture

import com.renrerel.aigym.telemetry.SensorSide

data class PhysicalCaptureReadiness(
    val authority: PhysicalCaptureAuthority,
    val hasRequiredStreams: Boolean,
    val degraded: Boolean,
    val interruptedSide: SensorSide? = null,
    val liveHeightAvailable: Boolean = true,
)
