/*
 * Suspends while the free-set store recovers the given feature from a stopped failure; internal,
 * so usable module-wide.
 */
package com.renrerel.aigym.feature.freeset.ui

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.freeset.FreeSetStore

internal suspend fun recoverStoppedFailure(
    store: FreeSetStore,
    feature: RealCaptureFeature,
) {
    store.recoverStoppedFailure(feature)
}
