/*
 * Copies each advisory snapshot a flow emits into a Compose MutableState. A null emission clears
 * the held snapshot, and readers of that state recompose on changes.
 */
package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.runtime.MutableState

import com.renrerel.aigym.core.ble.SensorAdvisorySnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class AdvisorySnapshotCollector(
    private val advisorySnapshotDelegate: MutableState<SensorAdvisorySnapshot?>,
) : FlowCollector<SensorAdvisorySnapshot?> {
    override suspend fun emit(value: SensorAdvisorySnapshot?) {
        advisorySnapshotDelegate.value = value
    }
}
