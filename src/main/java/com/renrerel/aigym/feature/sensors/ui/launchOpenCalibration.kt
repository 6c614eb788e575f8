/*
 * Suspends while the feature opens calibration for the given side, with no handling of its own.
 */
package com.renrerel.aigym.feature.sensors.ui

import com.renrerel.aigym.feature.sensors.RealSensorsFeature
import com.renrerel.aigym.telemetry.SensorSide

internal suspend fun launchOpenCalibration(feature: RealSensorsFeature, side: SensorSide) {
    feature.openCalibration(side)
}
