/*
 * Verifies that a cached sensor binding record matches the given account and athlete, and that its
 * kit is active, before reuse.
 */
package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.feature.home.context.SensorBindingRead
import kotlinx.serialization.Serializable

/**
 * Sensor binding cache record.
 */
@Serializable
data class VerifiedSensorBindingCacheRecord(
    val accountId: String,
    val athleteId: String,
    val selectedKitId: String,
    val kit: SensorKit,
    val binding: SensorBindingRead,
) {
    /**
     * Each require throws IllegalArgumentException when its check fails; on success, the same
     * record is returned.
     */
    fun requireValidFor(scope: SensorsScope): VerifiedSensorBindingCacheRecord {
        require(accountId == scope.accountId && athleteId == scope.athleteId)
        // The kit and the binding must both name the selected kit.
        require(selectedKitId == kit.id && selectedKitId == binding.sensorKitId)
        require(kit.ownerUserId == scope.accountId && kit.status == SensorKitStatus.ACTIVE)
        kit.requireValid()
        requireBindingValid(binding)
        require(kit.leftSensorSerial == binding.leftSensorSerial)
        require(kit.rightSensorSerial == binding.rightSensorSerial)
        return this
    }
}
