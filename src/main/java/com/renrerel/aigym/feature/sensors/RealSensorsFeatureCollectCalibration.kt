/*
 * Collects a calibration controller's state flow and hands each snapshot to a collector bound to
 * the same holder, token and side, which drops snapshots from stale sessions.
 */
package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.feature.sensors.calibration.ManualSensorCalibrationController
import com.renrerel.aigym.telemetry.SensorSide

import kotlin.jvm.internal.Ref

internal suspend fun collectCalibration(
    created: Ref.ObjectRef<ManualSensorCalibrationController>,
    feature: RealSensorsFeature,
    calibrationToken: Long,
    side: SensorSide,
) {
    // The holder must already be filled, because an unset holder throws before collection starts.
    val controller = created.element
        ?: throw UninitializedPropertyAccessException("lateinit property created has not been initialized")
    controller.state.collect(
        RealSensorsFeatureCalibrationCollector(
            feature = feature,
            calibrationToken = calibrationToken,
            created = created,
            side = side,
        ),
    )
}
