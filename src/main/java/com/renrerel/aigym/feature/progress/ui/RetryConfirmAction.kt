package com.renrerel.aigym.feature.progress.ui

import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.progress.repmax.RepMaxStore

/** Retries the confirm step for the given scope. */
internal suspend fun retryConfirmAction(
    feature: RealRepMaxFeature,
    scope: RepMaxStore.Scope,
) {
    // The result is dropped, so an invalid state triggers no fallback here.
    feature.store.retryConfirm(scope)
}
