/*
 * Loads and saves an athlete's equipment profile against an expected session generation, and holds
 * the JSON settings shared by equipment payloads.
 */
package com.renrerel.aigym.feature.settings.equipment

import com.renrerel.aigym.core.network.ApiException
import kotlinx.serialization.json.Json

interface EquipmentBoundary {
    @Throws(ApiException::class)
    suspend fun load(athleteId: String, expectedSessionGeneration: Long): EquipmentLoadResult
    suspend fun save(
        athleteId: String,
        payload: EquipmentProfilePut,
        expectedSessionGeneration: Long,
    ): EquipmentProfileRead
}

/**
 * Omits null fields but still writes properties left at their default values.
 */
internal val equipmentJson = Json { explicitNulls = false; encodeDefaults = true }
