/*
 * Hands a retry of the given capture feature's warmup to the ladder store, suspending until it
 * returns.
 */
package com.renrerel.aigym.feature.freeset.ui

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.freeset.WarmupLadderStore

internal suspend fun retryWarmup(
    store: WarmupLadderStore,
    feature: RealCaptureFeature,
) {
    store.retry(feature)
}
