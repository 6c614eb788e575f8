/*
 * A closed set of calibration display states, so a when over them needs no else branch. Only
 * Waiting, Success and Failure carry data, and Success carries its magnitude as text that is
 * already formatted.
 */
package com.renrerel.aigym.feature.sensors.ui

sealed interface SensorCalibrationPresentationState {
    data class Waiting(val isStill: Boolean) : SensorCalibrationPresentationState
    data object Calibrating : SensorCalibrationPresentationState
    data object Verifying : SensorCalibrationPresentationState
    data class Success(val magnitudeText: String) : SensorCalibrationPresentationState
    data object Warning : SensorCalibrationPresentationState
    data class Failure(val reason: String) : SensorCalibrationPresentationState
}
