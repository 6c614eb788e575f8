/*
 * Suspends while the free-set store starts the given capture feature, adding no checks.
 */
package com.renrerel.aigym.feature.freeset.ui

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.freeset.FreeSetStore

private suspend fun startFeature(
    store: FreeSetStore,
    feature: RealCaptureFeature,
) {
    store.start(feature)
}
