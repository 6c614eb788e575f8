/*
 * Sealed results of finishing, reopening or advancing a program; each carries its ProgramScope, so
 * a when over them stays exhaustive.
 */
package com.renrerel.aigym.feature.program

sealed interface ProgramCompletionEvent {
    data class Finished(val scope: ProgramScope, val summary: SoloVbtSessionSummaryRead) : ProgramCompletionEvent
    data class Reopened(val scope: ProgramScope, val sessionId: String) : ProgramCompletionEvent
    data class Advanced(val scope: ProgramScope, val program: SoloVbtProgramAdvanceRead) : ProgramCompletionEvent
}
