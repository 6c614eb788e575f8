/*
 * Bundles account scope key, athlete id and generation as one value.
 */
package com.renrerel.aigym.core.ble

data class BleIdentityDiscoveryScope(
    val accountScopeKey: String,
    val athleteId: String,
    val generation: Long,
)
