/*
 * Sealed set of adapter states: data objects for states without payload, data classes carrying an
 * address, candidate list, bound sides or reason.
 */
package com.renrerel.aigym.core.ble

sealed interface BleAdapterState {
    data object Idle : BleAdapterState
    data object PermissionRequired : BleAdapterState
    data object BluetoothUnavailable : BleAdapterState
    data object BindingUnavailable : BleAdapterState
    data object Scanning : BleAdapterState
    data class Connecting(val address: String) : BleAdapterState
    data class Candidates(val candidates: List<BleCandidate>) : BleAdapterState
    data class Connected(val sides: Set<BoundSide>) : BleAdapterState
    /**
     * The side is nullable, so an interruption may name no side.
     */
    data class Interrupted(val side: BoundSide?) : BleAdapterState
    data class Error(val safeReason: String) : BleAdapterState
}
