/*
 * Models program completion as one sealed set of states, each holding a ProgramScope except
 * Unconfigured. Ready, Confirming and Finished always hold an execution. Loading and Failed carry
 * optional retained data instead, which may be null.
 */
package com.renrerel.aigym.feature.program

sealed interface ProgramCompletionState {
    data object Unconfigured : ProgramCompletionState

    data class Loading(
        val scope: ProgramScope,
        val retained: ProgramCompletionRetained?,
    ) : ProgramCompletionState

    data class Ready(
        val scope: ProgramScope,
        val execution: SoloVbtSessionExecutionRead,
    ) : ProgramCompletionState

    data class Confirming(
        val scope: ProgramScope,
        val execution: SoloVbtSessionExecutionRead,
        val prompt: FinishPrompt,
    ) : ProgramCompletionState

    /**
     * The advancing and reopening flags both default to false when not given.
     */
    data class Finished(
        val scope: ProgramScope,
        val execution: SoloVbtSessionExecutionRead,
        val summary: SoloVbtSessionSummaryRead,
        val advancing: Boolean = false,
        val reopening: Boolean = false,
    ) : ProgramCompletionState

    /**
     * Keeps the failing intent and its error beside any retained data and a refreshRequired flag.
     */
    data class Failed(
        val scope: ProgramScope,
        val retained: ProgramCompletionRetained?,
        val intent: ProgramCompletionIntent,
        val error: ProgramFailure,
        val refreshRequired: Boolean,
    ) : ProgramCompletionState
}
