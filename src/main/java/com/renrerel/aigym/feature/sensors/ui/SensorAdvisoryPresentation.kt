package com.renrerel.aigym.feature.sensors.ui

/**
 * Sealed, so a when over it covers Connection and Calibration without an else branch.
 */
internal sealed interface SensorAdvisoryPresentation {
    val id: String

    data class Connection(
        override val id: String,
        val title: String,
        val detail: String,
        val reconnectTitle: String,
    ) : SensorAdvisoryPresentation

    data class Calibration(
        override val id: String,
        val sideLabel: String,
        val magnitudeMetersPerSecondSquared: Double,
    ) : SensorAdvisoryPresentation
}
