/*
 * Demo equipment boundary: loads always find nothing and any save fails.
 */
package com.renrerel.aigym.core.app

import com.renrerel.aigym.feature.settings.equipment.EquipmentBoundary
import com.renrerel.aigym.feature.settings.equipment.EquipmentLoadResult
import com.renrerel.aigym.feature.settings.equipment.EquipmentProfilePut

/** Equipment boundary that always reports no profile and refuses to save. */
internal object DemoAbsentEquipmentBoundary : EquipmentBoundary {
    /**
     * Ignores both arguments and returns Absent.
     */
    override suspend fun load(
        athleteId: String,
        expectedSessionGeneration: Long,
    ): EquipmentLoadResult = EquipmentLoadResult.Absent

    /**
     * error throws IllegalStateException, so any save attempt fails at the caller.
     */
    override suspend fun save(
        athleteId: String,
        payload: EquipmentProfilePut,
        expectedSessionGeneration: Long,
    ) = error("The unavailable weight fixture cannot save equipment")
}
