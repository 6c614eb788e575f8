/*
 * Models program loading as four states, and all but Unconfigured carry their ProgramScope.
 */
package com.renrerel.aigym.feature.program

sealed interface ProgramState {
    data object Unconfigured : ProgramState

    /**
     * Keeps the prior snapshot, if any, so it stays available while loading.
     */
    data class Loading(
        val scope: ProgramScope,
        val previous: ProgramSnapshot?,
    ) : ProgramState

    data class Ready(
        val scope: ProgramScope,
        val snapshot: ProgramSnapshot,
        val control: ControlStatus = ControlStatus.Idle,
    ) : ProgramState

    /**
     * Keeps the intent that failed and any snapshot alongside the error.
     */
    data class Failed(
        val scope: ProgramScope,
        val snapshot: ProgramSnapshot?,
        val intent: ProgramIntent,
        val error: ProgramFailure,
        val refreshRequired: Boolean,
    ) : ProgramState
}
