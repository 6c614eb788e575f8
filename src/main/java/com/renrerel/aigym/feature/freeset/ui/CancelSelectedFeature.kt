/*
 * Passes the chosen capture feature to the store's cancel call and suspends until that call
 * returns.
 */
package com.renrerel.aigym.feature.freeset.ui

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.freeset.FreeSetStore

private suspend fun cancelSelectedFeature(
    store: FreeSetStore,
    feature: RealCaptureFeature,
) {
    store.cancel(feature)
}
