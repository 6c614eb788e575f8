/*
 * Cancels the recording for the given scope by delegating to the feature store's cancelRecording.
 */
package com.renrerel.aigym.feature.progress.ui

import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.progress.repmax.RepMaxStore

internal suspend fun cancelPendingRecording(real: RealRepMaxFeature, scope: RepMaxStore.Scope) =
    real.store.cancelRecording(scope)
