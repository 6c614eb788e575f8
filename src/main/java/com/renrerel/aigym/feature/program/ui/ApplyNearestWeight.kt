package com.renrerel.aigym.feature.program.ui

import androidx.compose.runtime.MutableState
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramWeightState
import com.renrerel.aigym.feature.program.ProgramWeightStore
import com.renrerel.aigym.feature.program.ProgramWeightTarget
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import java.math.BigDecimal
import kotlin.reflect.KMutableProperty0

/**
 * Sets the applying flag, configures [weightStore] and awaits [ProgramWeightStore.applyLoad]
 * for the given load. Passes the applied execution to [applyWeightResult] only when the store
 * reports an Applied state for the same scope and target; otherwise stores [target] in
 * [weightTarget]. The applying flag is cleared in every case.
 */
internal suspend fun applyNearestWeight(
    weightStore: ProgramWeightStore,
    scope: ProgramScope,
    target: ProgramWeightTarget,
    kg: BigDecimal,
    applyWeightResult: (SoloVbtSessionExecutionRead) -> Unit,
    applyingNearest: MutableState<Boolean>,
    weightTarget: KMutableProperty0<ProgramWeightTarget?>,
) {
    var pendingWeightTarget by weightTarget
    applyingNearest.value = true
    try {
        weightStore.configure(scope, target)
        weightStore.applyLoad(scope, target, kg)
        // The state is read once, after applyLoad returns. An Applied state for another scope or
        // target is handled like a failure, so applyWeightResult only ever gets this target's
        // execution.
        when (val state = weightStore.state.value) {
            is ProgramWeightState.Applied -> {
                if (state.scope == scope && state.target == target) {
                    applyWeightResult(state.execution)
                } else {
                    pendingWeightTarget = target
                }
            }
            else -> {
                // Any state other than Applied keeps the target pending.
                pendingWeightTarget = target
            }
        }
    } finally {
        // Runs even when configure or applyLoad throws, so the flag never stays set.
        applyingNearest.value = false
    }
}
