/*
 * Discards the recording for the given scope by delegating to the store's discard call.
 */
package com.renrerel.aigym.feature.progress.ui

import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.progress.repmax.RepMaxStore

internal suspend fun discardRecording(real: RealRepMaxFeature, scope: RepMaxStore.Scope) =
    real.store.discard(scope)
