/*
 * Pairs a sensor side label with its calibration presentation state.
 */
package com.renrerel.aigym.feature.sensors.ui

data class SensorCalibrationPresentation(
    val sideLabel: String,
    val state: SensorCalibrationPresentationState,
)
