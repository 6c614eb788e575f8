package com.renrerel.aigym.core.ble

import com.renrerel.aigym.telemetry.SensorIdentifierProvenance

/** Peripheral seen during one BLE identity discovery [scope]. */
data class ScopedPeripheralSnapshot(
    val scope: BleIdentityDiscoveryScope,
    val address: String,
    val bindingIdentifier: String,
    val provenance: SensorIdentifierProvenance,
    val displayName: String?,
    val batteryPercent: Int?,
    val isConnected: Boolean,
    val assignedSide: BoundSide?,
)
