/*
 * Carries completion data that a state can keep: either an execution alone, or an execution paired
 * with its summary.
 */
package com.renrerel.aigym.feature.program

sealed interface ProgramCompletionRetained {
    data class Execution(val execution: SoloVbtSessionExecutionRead) : ProgramCompletionRetained
    data class Finished(
        val execution: SoloVbtSessionExecutionRead,
        val summary: SoloVbtSessionSummaryRead,
    ) : ProgramCompletionRetained
}
