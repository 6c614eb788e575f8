/*
 * Resets sensors route UI state when the feature instance goes away. It clears the route flag, the
 * permission action, both side selections and the activation code, then closes calibration and
 * leaves the route.
 */
package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState

import com.renrerel.aigym.feature.sensors.RealSensorsFeature

@Composable
internal fun RouteDisposeEffect(
    current: RealSensorsFeature?,
    routeActiveDelegate: MutableState<Boolean>,
    permissionActionDelegate: MutableState<SensorPermissionAction?>,
    leftSelectionDelegate: MutableState<BleLeaseRequest?>,
    rightSelectionDelegate: MutableState<BleLeaseRequest?>,
    activationCodeDelegate: MutableState<String>,
) {
    // Keyed on current, so a new instance disposes the previous effect and cleans up the old
    // feature. A null current only resets the state.
    DisposableEffect(current) {
        onDispose {
            routeActiveDelegate.value = false
            permissionActionDelegate.value = null
            leftSelectionDelegate.value = null
            rightSelectionDelegate.value = null
            activationCodeDelegate.value = ""
            current?.closeCalibration()
            current?.leaveRoute()
        }
    }
}
