/*
 * Carries one finished session's summary for display, with one row per set in sets.
 */
package com.renrerel.aigym.feature.program.ui

data class ProgramSessionSummaryUi(
    val completion: ProgramSummaryCompletion,
    val exerciseTitle: String,
    val sessionOrdinal: Int,
    val totalSessions: Int,
    val completedSets: Int,
    val totalSets: Int,
    val totalTonnageKg: Int,
    val sets: List<ProgramSummarySetUi>,
)
