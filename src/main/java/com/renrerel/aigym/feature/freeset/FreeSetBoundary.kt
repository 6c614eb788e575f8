/*
 * Defines the package's shared JSON configuration and an interface of suspending calls that read
 * an accepted set, a quick analysis and an equipment resolution, each taking a generation.
 */
package com.renrerel.aigym.feature.freeset

import java.math.BigDecimal

import kotlinx.serialization.json.Json

/**
 * Encoded output keeps null and default-valued properties rather than leaving them out.
 */
internal val json = Json {
    explicitNulls = true
    encodeDefaults = true
}

interface FreeSetBoundary {
    suspend fun acceptedSet(setId: String, generation: Long): AcceptedSetRead
    suspend fun quickAnalysis(athleteId: String, setId: String, generation: Long): QuickSetAnalysisRead
    suspend fun resolveEquipment(
        athleteId: String,
        requestedLoadKg: BigDecimal,
        generation: Long,
    ): EquipmentResolveRead
}
