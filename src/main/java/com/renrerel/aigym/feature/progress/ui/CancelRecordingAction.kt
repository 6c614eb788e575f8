package com.renrerel.aigym.feature.progress.ui

import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.progress.repmax.RepMaxStore

/** Cancels the recording for the given scope. */
internal suspend fun cancelRecordingAction(
    feature: RealRepMaxFeature,
    scope: RepMaxStore.Scope,
) {
    // An invalid state means there is nothing to cancel; discard the scope instead.
    if (feature.store.cancelRecording(scope) == RepMaxStore.Result.InvalidState) {
        // Discard runs only on InvalidState; every other result returns without further action.
        feature.store.discard(scope)
    }
}
