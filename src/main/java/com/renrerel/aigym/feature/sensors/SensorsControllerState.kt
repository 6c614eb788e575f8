/*
 * Sensors controller lifecycle: Closed, Open with its scope, Bluetooth adapter state and scoped
 * peripheral snapshots, or Withdrawn.
 */
package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.core.ble.BleAdapterState
import com.renrerel.aigym.core.ble.ScopedPeripheralSnapshot

sealed interface SensorsControllerState {
    data object Closed : SensorsControllerState

    data class Open(
        val scope: SensorsScope,
        val adapter: BleAdapterState,
        val peripherals: List<ScopedPeripheralSnapshot>,
    ) : SensorsControllerState

    data object Withdrawn : SensorsControllerState
}
