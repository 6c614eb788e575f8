/*
 * Suspending wrapper that asks historyStore to load the expected history scope.
 */
package com.renrerel.aigym.feature.progress.ui

import com.renrerel.aigym.feature.history.HistoryStore

internal suspend fun loadExpectedHistory(
    historyStore: HistoryStore,
    expectedHistory: HistoryStore.Scope,
) { historyStore.load(expectedHistory) }
