package com.renrerel.aigym.feature.settings.equipment

internal fun EquipmentProfilePut.withIdempotencyKey(value: String): EquipmentProfilePut = copy(
    idempotencyKey = value,
)

/**
 * idempotencyKey is ignored here. Plates must match pairwise in the same order, so a reordered
 * list counts as different content.
 */
internal fun EquipmentProfilePut.sameWireContent(other: EquipmentProfilePut): Boolean =
    sameNumericValue(barMassKg, other.barMassKg) &&
        sameNumericValue(sensorSpacingM, other.sensorSpacingM) &&
        expectedRevision == other.expectedRevision &&
        plates.size == other.plates.size &&
        plates.zip(other.plates).all { (left, right) ->
            sameNumericValue(left.denominationKg, right.denominationKg) && left.pairCount == right.pairCount
        }
