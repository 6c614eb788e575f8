package com.renrerel.aigym.telemetry

import java.time.Instant

/**
 * A single IMU-only vertical estimate for one sample time.
 */
data class ImuVerticalEstimate(
    val sampleTime: Instant,
    /** Vertical displacement, in metres. */
    val heightMeters: Double,
    /** Vertical velocity, in m/s. */
    val velocityMps: Double,
    /** World-frame vertical acceleration, in m/s². */
    val worldVerticalAccelerationMps2: Double,
    /** Gravity magnitude used as the baseline, in m/s². */
    val gravityBaselineMps2: Double
)
