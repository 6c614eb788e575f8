/*
 * Defines the closed set of manual calibration states, so a `when` over them can be exhaustive;
 * Success and Failure also carry data.
 */
package com.renrerel.aigym.feature.sensors.calibration

sealed interface ManualSensorCalibrationState {
    data object Closed : ManualSensorCalibrationState

    data object WaitingForStillness : ManualSensorCalibrationState

    data object Calibrating : ManualSensorCalibrationState

    data object Verifying : ManualSensorCalibrationState

    data class Success(
        val magnitudeG: Double,
    ) : ManualSensorCalibrationState

    data object Warning : ManualSensorCalibrationState

    /**
     * magnitudeG is nullable, so a failure can be reported without any measured value.
     */
    data class Failure(
        val reason: String,
        val magnitudeG: Double?,
    ) : ManualSensorCalibrationState

    data object Withdrawn : ManualSensorCalibrationState
}
