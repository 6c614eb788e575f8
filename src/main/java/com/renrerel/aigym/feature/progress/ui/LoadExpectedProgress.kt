/*
 * Suspending wrapper that asks progressStore to load the expected progress scope.
 */
package com.renrerel.aigym.feature.progress.ui

import com.renrerel.aigym.feature.progress.ProgressStore

internal suspend fun loadExpectedProgress(
    progressStore: ProgressStore,
    expectedProgress: ProgressStore.Scope,
) { progressStore.load(expectedProgress) }
