/*
 * Runs accelerometer calibration through the device management layer for one calibration session.
 * Under the feature lock, the block given to calibrateAccelerometer rechecks three things: the
 * route is current, the epoch still equals this session's token, and the held controller is the
 * feature's active one. Only then does it pass the start value to that controller's guarded
 * dispatch.
 */
package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.core.ble.SensorDeviceManagement
import com.renrerel.aigym.core.capture.PhysicalCaptureAuthority
import com.renrerel.aigym.feature.sensors.calibration.ManualSensorCalibrationController
import com.renrerel.aigym.feature.sensors.calibration.SensorCalibrationCommand
import com.renrerel.aigym.telemetry.SensorSide

import kotlin.jvm.internal.Ref

// Device writes are dispatched only while this calibration session is still the active one.
internal class RealSensorsFeatureCalibrationCommand(
    private val management: SensorDeviceManagement,
    private val feature: RealSensorsFeature,
    private val route: RealSensorsFeature.Route,
    private val calibrationToken: Long,
    private val created: Ref.ObjectRef<ManualSensorCalibrationController>,
) : SensorCalibrationCommand {
    override suspend fun calibrate(
        authority: PhysicalCaptureAuthority,
        side: SensorSide,
    ): Boolean = management.calibrateAccelerometer(authority, side) { start ->
        synchronized(feature.lock) {
            if (feature.isRouteCurrentLocked(route) &&
                feature.calibrationEpoch == calibrationToken &&
                feature.calibrationController === (
                    created.element
                        ?: throw UninitializedPropertyAccessException("lateinit property created has not been initialized")
                    )
            ) {
                created.element.guardedDeviceDispatch(start)
            } else {
                // A stale session yields null here, and any null result from
                // calibrateAccelerometer is returned as false.
                null
            }
        }
    } ?: false
}
