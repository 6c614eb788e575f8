@file:JvmName("RealSensorsControllerKt")

package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.core.ble.BackendSensorPair
import com.renrerel.aigym.core.ble.BleIdentityDiscoveryScope
import com.renrerel.aigym.core.capture.CaptureDeliveryScope
import com.renrerel.aigym.core.capture.CaptureDeliveryScopeProvider
import com.renrerel.aigym.core.capture.CaptureMode

// True when the provider's current scope maps onto exactly the expected
// real-mode sensors scope.
internal suspend fun CaptureDeliveryScopeProvider.matches(expected: SensorsScope): Boolean {
    // A null mapping never equals the non-null expected scope, so a missing or non-real scope
    // gives false.
    return currentScope().toSensorsScopeOrNull() == expected
}

// Maps a provider-scope result onto a SensorsScope only when the owner is in
// real mode; a missing scope or a non-real owner yields null.
internal fun CaptureDeliveryScope?.toSensorsScopeOrNull(): SensorsScope? {
    if (this == null) return null
    // A non-real owner yields null even when its ids and generation match.
    if (owner.mode != CaptureMode.REAL) return null
    return SensorsScope(owner.canonicalAccountId, owner.canonicalAthleteId, sessionGeneration)
}

// The discovery gateway is keyed by account, athlete and session generation.
internal fun SensorsScope.toDiscoveryScope(): BleIdentityDiscoveryScope =
    BleIdentityDiscoveryScope(accountId, athleteId, sessionGeneration)

// Builds an active physical lease only when the UI lease's binding belongs to
// the currently selected sensor kit.
internal fun SensorsUiState.toPhysicalLease(scope: SensorsScope): com.renrerel.aigym.core.ble.BindingLease? {
    val uiLease = lease ?: return null
    // A selected kit that differs from the binding's kit drops the lease.
    if (selectedKitId != uiLease.binding.sensorKitId) return null
    // Account, athlete and generation come from the given scope, not the UI lease; true marks the
    // lease active.
    return com.renrerel.aigym.core.ble.BindingLease(
        scope.accountId,
        scope.athleteId,
        scope.sessionGeneration,
        true,
        BackendSensorPair(
            uiLease.binding.leftSensorSerial,
            uiLease.binding.rightSensorSerial,
        ),
        uiLease.binding.sensorKitId,
    )
}
