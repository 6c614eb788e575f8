/*
 * Starts a recording at the current weight, building a new scope from the feature's account,
 * athlete and session generation, with the last flag set to false.
 */
package com.renrerel.aigym.feature.progress.ui

import androidx.compose.runtime.MutableState
import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.progress.repmax.RepMaxStore
import java.math.BigDecimal

internal suspend fun startRecording(real: RealRepMaxFeature, weight: MutableState<BigDecimal>) =
    real.store.start(
        weight.value,
        RepMaxStore.Scope(real.scope.accountId, real.scope.athleteId, real.scope.sessionGeneration, false),
    )
