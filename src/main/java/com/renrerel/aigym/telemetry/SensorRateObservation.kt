/*
 * Pairs a sensor rate snapshot with the instant it was sampled.
 */
package com.renrerel.aigym.telemetry

import java.time.Instant

data class SensorRateObservation(
    val sampleTime: Instant,
    val snapshot: SensorRateSnapshot
)
