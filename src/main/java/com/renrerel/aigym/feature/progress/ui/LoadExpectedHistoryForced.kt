/*
 * Like loadExpectedHistory, but passes true as load's second argument.
 */
package com.renrerel.aigym.feature.progress.ui

import com.renrerel.aigym.feature.history.HistoryStore

internal suspend fun loadExpectedHistoryForced(
    historyStore: HistoryStore,
    expectedHistory: HistoryStore.Scope,
) { historyStore.load(expectedHistory, true) }
