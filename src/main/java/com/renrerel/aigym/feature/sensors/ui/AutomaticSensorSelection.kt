/*
 * Pairs optional left and right sensor identifiers, and either side may be null.
 */
package com.renrerel.aigym.feature.sensors.ui

data class AutomaticSensorSelection(
    val left: String?,
    val right: String?
)
