/*
 * Ties the sensors route to the host lifecycle and writes into MutableState holders that the
 * caller owns and the screen reads. On resume it enters the route, opens the management lease,
 * marks the route active and launches a refresh in the given coroutine scope. On stop it closes
 * the lease and clears the per-visit selections, code and snapshots. Only after that does it leave
 * the route and close calibration on the feature.
 */
package com.renrerel.aigym.feature.sensors.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.renrerel.aigym.core.ble.SensorAdvisorySnapshot
import com.renrerel.aigym.feature.sensors.RealSensorCalibrationSnapshot
import com.renrerel.aigym.feature.sensors.RealSensorsFeature
import com.renrerel.aigym.feature.sensors.SensorsScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RouteLifecycleObserver(
    private val feature: RealSensorsFeature,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val onManagementOpen: (SensorsScope) -> Unit,
    private val scope: SensorsScope,
    private val managementLeaseActive: MutableState<Boolean>,
    private val routeActive: MutableState<Boolean>,
    private val permissionDenied: MutableState<Boolean>,
    private val permissionAttempted: MutableState<Boolean>,
    private val initialRefreshPending: MutableState<Boolean>,
    private val operationFailed: MutableState<Boolean>,
    private val onManagementClose: (SensorsScope) -> Unit,
    private val permissionAction: MutableState<PermissionAction?>,
    private val leftSelection: MutableState<String?>,
    private val rightSelection: MutableState<String?>,
    private val activationCode: MutableState<String>,
    private val advisorySnapshot: MutableState<SensorAdvisorySnapshot?>,
    private val calibrationSnapshot: MutableState<RealSensorCalibrationSnapshot?>,
) : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) {
        feature.enterRoute()
        openManagementLease(onManagementOpen, scope, managementLeaseActive)
        routeActive.value = true
        // The permission flags are reset only once permissions are granted, so a denial stays
        // shown while they are still missing.
        if (context.hasBluetoothPermissions()) {
            permissionDenied.value = false
            permissionAttempted.value = false
        }
        coroutineScope.launch {
            // The first resume does a full refresh; later resumes only refresh the environment.
            try {
                if (initialRefreshPending.value) {
                    // Cleared before the suspend call, so a resume that comes while this refresh
                    // is running takes the environment-only path.
                    initialRefreshPending.value = false
                    feature.refresh()
                } else {
                    feature.refreshEnvironment()
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so that coroutine cancellation goes up instead of being reported as an
                // operation failure.
                throw cancellation
            } catch (_: Exception) {
                // The failure is only flagged for the UI; the pending flag stays false, so the
                // next resume does not run a full refresh again.
                operationFailed.value = true
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        closeManagementLease(onManagementClose, scope, managementLeaseActive)
        routeActive.value = false
        permissionAction.value = null
        leftSelection.value = null
        rightSelection.value = null
        // Reset to an empty string rather than null because this state is non-nullable.
        activationCode.value = ""
        advisorySnapshot.value = null
        calibrationSnapshot.value = null
        // The feature is told to leave the route only after every UI state above has been reset.
        feature.leaveRoute()
        feature.closeCalibration()
    }
}
