/*
 * Pairs a manual calibration snapshot with the sensor side it belongs to.
 */
package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.feature.sensors.calibration.ManualSensorCalibrationSnapshot
import com.renrerel.aigym.telemetry.SensorSide

data class RealSensorCalibrationSnapshot(
    val side: SensorSide,
    val snapshot: ManualSensorCalibrationSnapshot,
)
