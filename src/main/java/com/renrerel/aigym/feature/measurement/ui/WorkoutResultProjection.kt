/*
 * Turns measurement sets and history analysis into display data: sets get 1-based numbers ordered
 * by parsed creation instant, and a bench analysis is attached only to the set it matches. A
 * createdAt that is not ISO-8601 text makes Instant.parse throw.
 */
package com.renrerel.aigym.feature.measurement.ui

import com.renrerel.aigym.feature.history.BenchAnalysisRead
import com.renrerel.aigym.feature.history.HistoryStore
import com.renrerel.aigym.feature.measurement.MeasurementSetRead
import java.time.Instant
import kotlin.collections.IndexedValue
import kotlin.comparisons.compareBy

// Numbers sets from 1 in creation order; sets created at the same instant keep their original order.
internal fun numberedSets(sets: List<MeasurementSetRead>): List<NumberedSet> =
  sets.withIndex()
    .sortedWith(
      compareBy<IndexedValue<MeasurementSetRead>> { Instant.parse(it.value.createdAt) }
        .thenBy { it.index },
    )
    .mapIndexed { index, indexedSet -> NumberedSet(index + 1, indexedSet.value) }

/**
 * Yields the analysis only when the state is Ready, the set's exerciseType is BENCH_PRESS and the
 * set ids match; any other state, exercise or id gives null.
 */
internal fun matchingBenchAnalysis(
  set: MeasurementSetRead,
  analysis: HistoryStore.AnalysisState,
): BenchAnalysisRead? =
  (analysis as? HistoryStore.AnalysisState.Ready)
    ?.value
    ?.takeIf { set.exerciseType == "BENCH_PRESS" && it.setId == set.setId }
