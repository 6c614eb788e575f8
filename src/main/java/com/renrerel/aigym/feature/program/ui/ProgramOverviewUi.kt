/*
 * Immutable display values summarizing a training program, including whether it is active or
 * paused and its session progress.
 */
package com.renrerel.aigym.feature.program.ui

data class ProgramOverviewUi(
    val goalTitle: String,
    val state: State,
    val sessionOrdinal: Int,
    val totalSessions: Int,
    val weekNumber: Int,
    val blockPercentage: Int,
    val workSetCount: Int,
    val restTitle: String,
) {
    enum class State {
        Active,
        Paused,
    }
}
