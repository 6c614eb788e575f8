/*
 * Publishes a list of peripheral snapshots as a StateFlow, treating scope plus address as the key.
 * Each change replaces the whole list, so collectors always receive a new value.
 */
package com.renrerel.aigym.core.ble

import com.renrerel.aigym.telemetry.SensorIdentifierProvenance
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ScopedPeripheralRegistry {
    private val mutable = MutableStateFlow<List<ScopedPeripheralSnapshot>>(emptyList())
    val snapshots: StateFlow<List<ScopedPeripheralSnapshot>> = mutable.asStateFlow()

    fun clear() { mutable.value = emptyList() }

    fun connected(scope: BleIdentityDiscoveryScope, address: String, identity: String, provenance: SensorIdentifierProvenance, displayName: String?, batteryPercent: Int?, assignedSide: BoundSide?) {
        val next = ScopedPeripheralSnapshot(scope, address, identity, provenance, displayName, batteryPercent, true, assignedSide)
        // Any older entry with the same scope and address is removed and the new one is appended,
        // so a reconnect moves that peripheral to the end of the list.
        mutable.value = mutable.value.filterNot { it.scope == scope && it.address == address } + next
    }

    fun disconnected(scope: BleIdentityDiscoveryScope, address: String) {
        mutable.value = mutable.value.map {
            // The entry stays in the list but loses its assigned side; a scope and address that
            // are not in the list leave it unchanged.
            if (it.scope == scope && it.address == address) it.copy(isConnected = false, assignedSide = null) else it
        }
    }
}
