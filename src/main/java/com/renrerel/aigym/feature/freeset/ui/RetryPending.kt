/*
 * Forwards a pending retry for one feature to the store, passing quickOnly through unchanged.
 */
package com.renrerel.aigym.feature.freeset.ui

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.freeset.FreeSetStore

internal suspend fun retryPending(
    store: FreeSetStore,
    feature: RealCaptureFeature,
    quickOnly: Boolean,
) {
    store.retryPending(feature, quickOnly)
}
