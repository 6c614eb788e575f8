/*
 * Event carrying a session execution applied under a given ProgramScope.
 */
package com.renrerel.aigym.feature.program

sealed interface ProgramWeightEvent {
    data class Applied(
        val scope: ProgramScope,
        val execution: SoloVbtSessionExecutionRead,
    ) : ProgramWeightEvent
}
