/*
 * Bundles account scope, athlete, generation number, backend-load flag, and an optional sensor
 * pair and kit.
 */
package com.renrerel.aigym.core.ble

data class BindingLease(
    val accountScopeKey: String,
    val athleteId: String,
    val generation: Long,
    val backendBindingsLoaded: Boolean,
    val pair: BackendSensorPair?,
    val selectedKitId: String?
)
