/*
 * Confirms the scope's recording with the reps count, which may be null, and the near-failure
 * flag, both read from Compose state at call time.
 */
package com.renrerel.aigym.feature.progress.ui

import androidx.compose.runtime.MutableState
import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.progress.repmax.RepMaxStore

internal suspend fun confirmRecording(
    real: RealRepMaxFeature,
    scope: RepMaxStore.Scope,
    reps: MutableState<Int?>,
    nearFailure: MutableState<Boolean>,
) = real.store.confirm(reps.value, nearFailure.value, scope)
