/*
 * Asks for bench data for a set only while analysis is Idle, so any other analysis state skips the
 * request.
 */
package com.renrerel.aigym.feature.measurement.ui

import com.renrerel.aigym.feature.history.HistoryStore

private fun loadBenchIfIdle(
    analysis: HistoryStore.AnalysisState,
    onLoadBench: (String) -> Unit,
    setId: String,
) {
    if (analysis == HistoryStore.AnalysisState.Idle) onLoadBench(setId)
}
