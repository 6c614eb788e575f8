/*
 * One scanned device: address, optional display name and signal strength.
 */
package com.renrerel.aigym.core.ble

data class BleCandidate(
    val address: String,
    val displayName: String?,
    val rssi: Int,
)
