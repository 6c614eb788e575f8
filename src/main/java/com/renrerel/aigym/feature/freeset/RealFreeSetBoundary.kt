/*
 * Implements FreeSetBoundary with one authenticated HttpApiClient request per call, tagged with
 * the caller's session generation; each decoded reply is checked with require, so a mismatched
 * reply throws IllegalArgumentException instead of being returned.
 */
package com.renrerel.aigym.feature.freeset

import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient
import java.math.BigDecimal

internal class RealFreeSetBoundary(
    private val client: HttpApiClient,
) : FreeSetBoundary {
    override suspend fun acceptedSet(setId: String, generation: Long): AcceptedSetRead {
        val read = client.request(
            method = "GET",
            path = ApiPaths.set(setId),
            authenticated = true,
            serializer = AcceptedSetRead.serializer(),
            expectedSessionGeneration = generation,
        )
        // The reply must name the requested set and have a positive weight and positive rep
        // numbers; an empty rep list passes.
        require(read.setId == setId && read.weight > 0.0)
        require(read.reps.all { it.repNumber > 0 })
        return read
    }

    override suspend fun quickAnalysis(
        athleteId: String,
        setId: String,
        generation: Long,
    ): QuickSetAnalysisRead {
        val read = client.request(
            method = "GET",
            path = ApiPaths.quickSetAnalysis(athleteId, setId),
            authenticated = true,
            serializer = QuickSetAnalysisRead.serializer(),
            expectedSessionGeneration = generation,
        )
        require(read.setId == setId && read.completedRepsCount >= 0)
        // Each estimate needs a percentage from 1 to 100 and a positive weight; an empty estimate
        // list passes.
        require(read.loadEstimates.all { it.percentage in 1..100 && it.weightKg > 0.0 })
        return read
    }

    override suspend fun resolveEquipment(
        athleteId: String,
        requestedLoadKg: BigDecimal,
        generation: Long,
    ): EquipmentResolveRead {
        // The load must be positive with at most two decimals; it is sent as plain text without
        // trailing zeros, so 12.50 goes as "12.5" and 100 as "100", not "1E+2".
        require(requestedLoadKg > BigDecimal.ZERO && requestedLoadKg.scale() <= 2)
        val read = client.request(
            method = "POST",
            path = ApiPaths.equipmentResolve(athleteId),
            body = json.encodeToString(
                EquipmentResolveRequest.serializer(),
                EquipmentResolveRequest(requestedLoadKg.stripTrailingZeros().toPlainString()),
            ).encodeToByteArray(),
            contentType = "application/json",
            authenticated = true,
            serializer = EquipmentResolveRead.serializer(),
            expectedSessionGeneration = generation,
        )
        // compareTo ignores scale, so an echoed "12.5" matches a request of 12.50; any other
        // echoed load throws.
        require(BigDecimal(read.requestedLoadKg).compareTo(requestedLoadKg) == 0)
        return read
    }
}
