/*
 * Models program creation as a closed set of states, from unconfigured through editing, submitting
 * and failure to a created program; every state but Unconfigured carries the scope.
 */
package com.renrerel.aigym.feature.programcreation

import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead
import com.renrerel.aigym.feature.program.ProgramFailure

sealed interface ProgramCreationState {
    data object Unconfigured : ProgramCreationState

    data class Ready(
        val scope: ProgramCreationScope,
        val inputs: ProgramCreationInputs,
    ) : ProgramCreationState

    data class Submitting(
        val scope: ProgramCreationScope,
        val inputs: ProgramCreationInputs,
    ) : ProgramCreationState

    data class Failed(
        val scope: ProgramCreationScope,
        val inputs: ProgramCreationInputs,
        val intent: ProgramCreationIntent,
        val error: ProgramFailure,
        val refreshRequired: Boolean,
    ) : ProgramCreationState

    /**
     * Holds the returned program in place of the inputs, so the entered values are no longer kept
     * once creation succeeds.
     */
    data class Created(
        val scope: ProgramCreationScope,
        val program: SoloVbtProgramRead,
    ) : ProgramCreationState
}
