package com.renrerel.aigym.feature.sensors

/**
 * Returns null unless the state is Bound and exactly one kit matches. That kit must be the
 * selected, active kit owned by this account, with both serials equal to the binding's.
 */
internal fun SensorsBindingState.toVerifiedCacheRecord(
    scope: SensorsScope,
    kits: List<SensorKit>,
    selectedKitId: String?,
): VerifiedSensorBindingCacheRecord? {
    val binding = (this as? SensorsBindingState.Bound)?.value ?: return null
    val kit = selectedKitId
        ?.let { selected ->
            kits.singleOrNull {
                it.id == selected &&
                    it.status == SensorKitStatus.ACTIVE &&
                    it.ownerUserId == scope.accountId &&
                    it.leftSensorSerial == binding.leftSensorSerial &&
                    it.rightSensorSerial == binding.rightSensorSerial
            }
        }
        ?: return null
    return VerifiedSensorBindingCacheRecord(
        scope.accountId,
        scope.athleteId,
        selectedKitId,
        kit,
        binding,
    ).requireValidFor(scope)
}
