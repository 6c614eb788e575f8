/*
 * Writes every calibration snapshot collected from a flow straight into a Compose MutableState,
 * including null, so composables reading it see the latest value.
 */
package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.runtime.MutableState

import com.renrerel.aigym.feature.sensors.RealSensorCalibrationSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class CalibrationSnapshotCollector(
    private val calibrationSnapshotDelegate: MutableState<RealSensorCalibrationSnapshot?>,
) : FlowCollector<RealSensorCalibrationSnapshot?> {
    override suspend fun emit(value: RealSensorCalibrationSnapshot?) {
        calibrationSnapshotDelegate.value = value
    }
}
