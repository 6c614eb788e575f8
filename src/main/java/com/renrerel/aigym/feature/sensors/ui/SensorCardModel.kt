/*
 * Holds the display data for one sensor card, and the battery text is optional while connected
 * defaults to true.
 */
package com.renrerel.aigym.feature.sensors.ui

data class SensorCardModel(
    val sideLabel: String,
    val serial: String,
    val batteryText: String? = null,
    val connected: Boolean = true,
)
