/*
 * Hands recovery from a stopped failure of the given feature's warmup to the ladder store,
 * suspending until done.
 */
package com.renrerel.aigym.feature.freeset.ui

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.freeset.WarmupLadderStore

internal suspend fun recoverStoppedWarmupFailure(
    store: WarmupLadderStore,
    feature: RealCaptureFeature,
) {
    store.recoverStoppedFailure(feature)
}
