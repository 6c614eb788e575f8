/*
 * Declares the server calls for measurement sessions, each scoped to an athlete and carrying the
 * expected session generation, returning a single session, a page of sessions or a bench analysis
 * for a set.
 */
package com.renrerel.aigym.feature.measurement

import com.renrerel.aigym.feature.history.BenchAnalysisRead

interface MeasurementBoundary {
    suspend fun create(
        athleteId: String,
        request: MeasurementSessionCreate,
        expectedSessionGeneration: Long,
    ): MeasurementSessionRead

    /**
     * LocalMeasurementFinisher reads this to confirm completion when finish fails or is blocked.
     */
    suspend fun detail(
        athleteId: String,
        sessionId: String,
        expectedSessionGeneration: Long,
    ): MeasurementSessionRead

    suspend fun finish(
        athleteId: String,
        sessionId: String,
        expectedSessionGeneration: Long,
    ): MeasurementSessionRead

    suspend fun page(
        athleteId: String,
        page: Int,
        expectedSessionGeneration: Long,
    ): MeasurementSessionPageRead

    suspend fun bench(
        athleteId: String,
        setId: String,
        expectedSessionGeneration: Long,
    ): BenchAnalysisRead
}
