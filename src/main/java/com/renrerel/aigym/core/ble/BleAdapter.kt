/*
 * Contract for a BLE adapter: callers watch its state and scoped peripherals as StateFlows and
 * drive discovery, connection, calibration and teardown through commands; close comes from
 * AutoCloseable.
 */
package com.renrerel.aigym.core.ble

import kotlinx.coroutines.flow.StateFlow

interface BleAdapter : AutoCloseable {
    val state: StateFlow<BleAdapterState>
    val peripherals: StateFlow<List<ScopedPeripheralSnapshot>>

    fun applyIdentityDiscoveryScope(scope: BleIdentityDiscoveryScope?)
    /**
     * Takes a nullable lease, so callers may pass null instead of a lease.
     */
    fun applyBindingLease(lease: BindingLease?)
    fun startUserSetupDiscovery()
    fun stopUserSetupDiscovery()
    fun connectUserSelectedCandidate(address: String)
    fun reconnectBoundPair()
    fun disconnectAll()
    fun refreshEnvironment()
    fun calibrateAccelerometer(side: BoundSide)
}
