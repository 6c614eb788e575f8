package com.renrerel.aigym.feature.progress.ui

import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.progress.repmax.RepMaxStore

/** Retries the retained start for the given scope. */
internal suspend fun retryRetainedStartAction(
    feature: RealRepMaxFeature,
    scope: RepMaxStore.Scope,
) {
    // The result is not checked, so a failed retry has no fallback.
    feature.store.retryRetainedStart(scope)
}
