/*
 * Makes the same progressStore.load call as loadExpectedProgress, passing only the scope.
 */
package com.renrerel.aigym.feature.progress.ui

import com.renrerel.aigym.feature.progress.ProgressStore

internal suspend fun loadExpectedProgressAgain(
    progressStore: ProgressStore,
    expectedProgress: ProgressStore.Scope,
) { progressStore.load(expectedProgress) }
