package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.core.ble.BleAdapterState
import com.renrerel.aigym.core.ble.ScopedPeripheralSnapshot

// Packs the latest UI state, adapter state and peripheral snapshots into one
// triple for the reconciling collector.
internal class StateCombiner {
    /**
     * Pure pass-through with no filtering or deduplication, so every combined emission reaches the
     * collector.
     */
    suspend operator fun invoke(
        uiState: SensorsUiState,
        adapterState: BleAdapterState,
        sensorStates: List<ScopedPeripheralSnapshot>,
    ): Triple<SensorsUiState, BleAdapterState, List<ScopedPeripheralSnapshot>> = Triple(uiState, adapterState, sensorStates)
}
