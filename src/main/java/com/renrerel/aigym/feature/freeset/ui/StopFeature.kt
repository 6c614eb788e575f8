/*
 * Suspends while the free-set store stops the given capture feature, adding no checks.
 */
package com.renrerel.aigym.feature.freeset.ui

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.freeset.FreeSetStore

private suspend fun stopFeature(
    store: FreeSetStore,
    feature: RealCaptureFeature,
) {
    store.stop(feature)
}
