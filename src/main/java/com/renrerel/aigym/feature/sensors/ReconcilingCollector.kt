package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.core.ble.BleAdapterState
import com.renrerel.aigym.core.ble.ScopedPeripheralSnapshot
import kotlinx.coroutines.flow.FlowCollector

// Hands every combined emission to the controller's reconcile(), tagged with
// the epoch and real scope this collector was started for.
internal class ReconcilingCollector(
    private val controller: RealSensorsController,
    private val collectorEpoch: Long,
    private val realScope: SensorsScope,
) : FlowCollector<Triple<SensorsUiState, BleAdapterState, List<ScopedPeripheralSnapshot>>> {
    override suspend fun emit(value: Triple<SensorsUiState, BleAdapterState, List<ScopedPeripheralSnapshot>>) {
        val (ui, adapter, sensors) = value
        // The epoch and scope fixed at construction go with every emission, so reconcile can tell
        // which collector produced it.
        controller.reconcile(collectorEpoch, realScope, ui, adapter, sensors)
    }
}
