/*
 * Declares the history feature's three reads: a workout page by cursor, one workout's detail and
 * one set's bench analysis. Each read takes an athlete id and an expected session generation and
 * may throw IOException.
 */
package com.renrerel.aigym.feature.history

import java.io.IOException

interface HistoryBoundary {
    @Throws(IOException::class)
    suspend fun page(
        athleteId: String,
        cursor: String?,
        expectedSessionGeneration: Long,
    ): HistoryPageRead

    @Throws(IOException::class)
    suspend fun detail(
        athleteId: String,
        workoutId: String,
        expectedSessionGeneration: Long,
    ): WorkoutDetailRead

    @Throws(IOException::class)
    suspend fun bench(
        athleteId: String,
        setId: String,
        expectedSessionGeneration: Long,
    ): BenchAnalysisRead
}
