package com.renrerel.aigym.feature.progress.ui

import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.progress.repmax.RepMaxStore

/** Refreshes the current attempt for the given scope. */
internal suspend fun refreshAttemptAction(
    feature: RealRepMaxFeature,
    scope: RepMaxStore.Scope,
) {
    // An invalid state makes the feature recover.
    if (feature.store.refreshAttempt(scope) == RepMaxStore.Result.InvalidState) {
        // Only InvalidState recovers the whole feature, not just this scope; other results return
        // directly.
        feature.recover()
    }
}
