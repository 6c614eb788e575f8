/*
 * Describes one candidate sensor by serial and display name, and the battery percent defaults to
 * null when it is not given.
 */
package com.renrerel.aigym.feature.sensors.ui

data class SensorCandidateModel(
    val serial: String,
    val displayName: String,
    val batteryPercent: Int? = null,
)
