/*
 * Suspends while the free-set store cancels the given capture feature, adding no checks of its
 * own.
 */
package com.renrerel.aigym.feature.freeset.ui

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.freeset.FreeSetStore

private suspend fun cancelFeature(
    store: FreeSetStore,
    feature: RealCaptureFeature,
) {
    store.cancel(feature)
}
