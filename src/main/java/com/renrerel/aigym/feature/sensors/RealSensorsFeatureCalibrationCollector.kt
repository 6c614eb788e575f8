/*
 * Publishes manual calibration snapshots into the feature, tagged with the sensor side, but only
 * for the session that is still current. Each emission is checked under the feature lock. The
 * feature must still be open, its calibration epoch must equal this collector's token, and its
 * active controller must be the very instance in the shared holder.
 */
package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.feature.sensors.calibration.ManualSensorCalibrationController
import com.renrerel.aigym.feature.sensors.calibration.ManualSensorCalibrationSnapshot
import com.renrerel.aigym.feature.sensors.calibration.ManualSensorCalibrationState
import com.renrerel.aigym.telemetry.SensorSide

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class RealSensorsFeatureCalibrationCollector(
    private val feature: RealSensorsFeature,
    private val calibrationToken: Long,
    private val created: Ref.ObjectRef<ManualSensorCalibrationController>,
    private val side: SensorSide,
) : FlowCollector<ManualSensorCalibrationSnapshot> {
    override suspend fun emit(value: ManualSensorCalibrationSnapshot) {
        synchronized(feature.lock) {
            // The controller check uses identity, so once the feature holds a different controller
            // this collector's emissions are ignored. An unset holder throws instead.
            if (!feature.closed &&
                feature.calibrationEpoch == calibrationToken &&
                feature.calibrationController === (
                    created.element
                        ?: throw UninitializedPropertyAccessException("lateinit property created has not been initialized")
                    )
            ) {
                feature.mutableCalibration.value = RealSensorCalibrationSnapshot(side, value)
                // A finished session invalidates its token and releases the controller.
                if (
                    value.state is ManualSensorCalibrationState.Withdrawn ||
                    value.state is ManualSensorCalibrationState.Closed
                ) {
                    // Example: token 5 moves the epoch to 6, so this collector and any command
                    // still holding token 5 stop matching.
                    feature.calibrationEpoch += 1L
                    feature.calibrationController = null
                }
            }
        }
    }
}
