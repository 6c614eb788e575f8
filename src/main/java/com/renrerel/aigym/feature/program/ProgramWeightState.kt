/*
 * Models a weight step for one session prescription as a sealed set of states. Every state except
 * Unconfigured carries its scope and target. Ready, Applying and Applied hold a non-null model,
 * and Applied adds the execution read.
 */
package com.renrerel.aigym.feature.program

sealed interface ProgramWeightState {
    data object Unconfigured : ProgramWeightState

    data class Loading(
        val scope: ProgramScope,
        val target: ProgramWeightTarget,
        val previous: ProgramWeightModel?,
    ) : ProgramWeightState

    data class Ready(
        val scope: ProgramScope,
        val target: ProgramWeightTarget,
        val model: ProgramWeightModel,
    ) : ProgramWeightState

    data class Applying(
        val scope: ProgramScope,
        val target: ProgramWeightTarget,
        val model: ProgramWeightModel,
    ) : ProgramWeightState

    data class Applied(
        val scope: ProgramScope,
        val target: ProgramWeightTarget,
        val model: ProgramWeightModel,
        val execution: SoloVbtSessionExecutionRead,
    ) : ProgramWeightState

    /**
     * Keeps the intent that failed, the retained model if there is one, and whether a refresh is
     * required.
     */
    data class Failed(
        val scope: ProgramScope,
        val target: ProgramWeightTarget,
        val retained: ProgramWeightModel?,
        val intent: ProgramWeightIntent,
        val error: ProgramFailure,
        val refreshRequired: Boolean,
    ) : ProgramWeightState
}
