/*
 * Registers a one-time disposal hook for the sensors route. When this composable leaves
 * composition, the hook detaches the activity lifecycle observer and hands lease closing to
 * closeManagementLease. It then resets every route UI state holder it was given and finally tells
 * the feature to leave the route and close calibration.
 */
package com.renrerel.aigym.feature.sensors.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleObserver

import com.renrerel.aigym.core.ble.SensorAdvisorySnapshot
import com.renrerel.aigym.feature.sensors.RealSensorCalibrationSnapshot
import com.renrerel.aigym.feature.sensors.RealSensorsFeature
import com.renrerel.aigym.feature.sensors.SensorsScope

@Composable
internal fun ActivityRouteDisposeEffect(
    activity: ComponentActivity,
    observer: LifecycleObserver,
    current: RealSensorsFeature,
    onManagementClose: (Long) -> Unit,
    scope: SensorsScope,
    managementLeaseActiveDelegate: MutableState<Boolean>,
    routeActiveDelegate: MutableState<Boolean>,
    permissionActionDelegate: MutableState<SensorPermissionAction?>,
    leftSelectionDelegate: MutableState<BleLeaseRequest?>,
    rightSelectionDelegate: MutableState<BleLeaseRequest?>,
    activationCodeDelegate: MutableState<String>,
    advisorySnapshotDelegate: MutableState<SensorAdvisorySnapshot?>,
    calibrationSnapshotDelegate: MutableState<RealSensorCalibrationSnapshot?>,
) {
    // Keyed on Unit, so the effect is never restarted on recomposition. onDispose runs once, when
    // this call leaves composition, and it uses the parameters captured at first composition.
    DisposableEffect(Unit) {
        onDispose {
            activity.lifecycle.removeObserver(observer)
            closeManagementLease(
                onManagementClose = onManagementClose,
                scope = scope,
                managementLeaseActiveDelegate = managementLeaseActiveDelegate,
            )
            routeActiveDelegate.value = false
            permissionActionDelegate.value = null
            leftSelectionDelegate.value = null
            rightSelectionDelegate.value = null
            activationCodeDelegate.value = ""
            advisorySnapshotDelegate.value = null
            calibrationSnapshotDelegate.value = null
            // The feature calls come after the state resets. Here leaveRoute runs before
            // closeCalibration, which is the reverse of the order in RouteDisposeEffect.
            current.leaveRoute()
            current.closeCalibration()
        }
    }
}
