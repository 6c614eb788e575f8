/*
 * Immutable value of four Double readings; as a data class it compares by value.
 */
package com.renrerel.aigym.telemetry

data class LiveCaptureRepObservation(
    val velocityMps: Double,
    val lossPercent: Double,
    val romMeters: Double,
    val concentricSeconds: Double
)
