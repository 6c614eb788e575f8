/*
 * Serves a fixed one-element list holding a non-archived self athlete. It ignores the generation
 * and includeArchived, so the verified-self path in AthleteStore finds exactly one self athlete.
 */
package com.renrerel.aigym.core.athlete

import com.renrerel.aigym.core.network.AthleteRead

object DemoAthleteApi : AthleteGateway {
    const val athleteId: String = "26000000-0000-0000-0000-000000000001"

    override suspend fun list(
        expectedSessionGeneration: Long,
        includeArchived: Boolean,
    ): List<AthleteRead> = listOf(
        AthleteRead(
            athleteId,
            "Demo athlete",
            isSelf = true,
            isArchived = false,
            timezone = "Europe/Moscow",
            createdAt = "2026-01-01T00:00:00Z",
        ),
    )
}
