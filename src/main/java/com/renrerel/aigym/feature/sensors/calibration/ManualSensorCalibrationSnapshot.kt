/*
 * Pairs a manual calibration state with whether the sensor is currently still.
 */
package com.renrerel.aigym.feature.sensors.calibration

data class ManualSensorCalibrationSnapshot(
    val state: ManualSensorCalibrationState,
    val isSensorStill: Boolean,
)
