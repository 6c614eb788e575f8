/*
 * Delegates to the store's cancelRecording for the scope, making the same call as
 * cancelPendingRecording.
 */
package com.renrerel.aigym.feature.progress.ui

import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.progress.repmax.RepMaxStore

internal suspend fun cancelRecording(real: RealRepMaxFeature, scope: RepMaxStore.Scope) =
    real.store.cancelRecording(scope)
