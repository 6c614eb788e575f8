/*
 * Describes one sensor candidate by serial and name, and battery percent may be null.
 */
package com.renrerel.aigym.feature.sensors.ui

data class RealCandidate(
    val serial: String,
    val displayName: String,
    val batteryPercent: Int?
)
