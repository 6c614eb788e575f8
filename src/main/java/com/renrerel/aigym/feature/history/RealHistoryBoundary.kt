/*
 * Serves workout history over an authenticated HTTP client. Each read sends a GET to an
 * athlete-scoped path and carries the caller's expected session generation. It decodes the body
 * with the matching serializer and returns whatever requireValid yields.
 */
package com.renrerel.aigym.feature.history

import com.renrerel.aigym.core.network.ApiPaths
import com.renrerel.aigym.core.network.HttpApiClient

internal class RealHistoryBoundary(private val client: HttpApiClient) : HistoryBoundary {
    /**
     * A null cursor leaves the cursor key out, so the first page request sends only the limit,
     * which is always 20.
     */
    override suspend fun page(athleteId: String, cursor: String?, expectedSessionGeneration: Long): HistoryPageRead = client.request("GET", ApiPaths.history(athleteId), authenticated = true, query = buildMap { cursor?.let { put("cursor", it) }; put("limit", "20") }, expectedSessionGeneration = expectedSessionGeneration, serializer = HistoryPageRead.serializer()).requireValid()
    /**
     * Unlike page, requireValid here receives the requested workout id, as bench does with the set
     * id.
     */
    override suspend fun detail(athleteId: String, workoutId: String, expectedSessionGeneration: Long): WorkoutDetailRead = client.request("GET", ApiPaths.historyDetail(athleteId, workoutId), authenticated = true, expectedSessionGeneration = expectedSessionGeneration, serializer = WorkoutDetailRead.serializer()).requireValid(workoutId)
    override suspend fun bench(athleteId: String, setId: String, expectedSessionGeneration: Long): BenchAnalysisRead = client.request("GET", ApiPaths.benchAnalysis(athleteId, setId), authenticated = true, expectedSessionGeneration = expectedSessionGeneration, serializer = BenchAnalysisRead.serializer()).requireValid(setId)
}
