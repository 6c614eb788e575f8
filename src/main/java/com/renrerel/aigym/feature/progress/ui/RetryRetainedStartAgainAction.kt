package com.renrerel.aigym.feature.progress.ui

import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.progress.repmax.RepMaxStore

/** Retries the retained start for the given scope again. */
internal suspend fun retryRetainedStartAgainAction(
    feature: RealRepMaxFeature,
    scope: RepMaxStore.Scope,
) {
    // Same call as the first retry, repeated unchanged, with the result ignored.
    feature.store.retryRetainedStart(scope)
}
