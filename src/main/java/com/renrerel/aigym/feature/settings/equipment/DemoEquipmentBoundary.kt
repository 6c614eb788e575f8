/*
 * In-memory equipment boundary that ignores the athlete id and the session generation. It starts
 * from the default bar, three single plates and revision 1. load always returns the current
 * profile. Each save replaces the profile with the payload's bar, plates and spacing.
 */
package com.renrerel.aigym.feature.settings.equipment

import java.math.BigDecimal

class DemoEquipmentBoundary : EquipmentBoundary {
    private var profile = EquipmentProfileRead(
        barMassKg = DEFAULT_BAR_MASS_KG,
        plates = listOf(
            EquipmentPlate(BigDecimal("20"), 1),
            EquipmentPlate(BigDecimal("10"), 1),
            EquipmentPlate(BigDecimal("2.5"), 1),
        ),
        revision = 1,
        sensorSpacingM = DEFAULT_SENSOR_SPACING_M,
    )

    override suspend fun load(athleteId: String, expectedSessionGeneration: Long): EquipmentLoadResult =
        EquipmentLoadResult.Profile(profile)

    override suspend fun save(
        athleteId: String,
        payload: EquipmentProfilePut,
        expectedSessionGeneration: Long,
    ): EquipmentProfileRead {
        // The revision comes from the prior profile, not the payload, so revision 1 becomes 2
        // after a save.
        profile = EquipmentProfileRead(
            payload.barMassKg,
            payload.plates,
            profile.revision + 1,
            payload.sensorSpacingM,
        )
        return profile
    }

}
