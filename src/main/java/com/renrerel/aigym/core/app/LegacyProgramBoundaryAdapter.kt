/*
 * Implements `ProgramBoundary` by Kotlin class delegation to the demo `programs` boundary and
 * overrides only `startProgram`. Every other `ProgramBoundary` call reaches `programs` unchanged.
 */
package com.renrerel.aigym.core.app

import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead
import com.renrerel.aigym.feature.program.DemoProgramBoundary
import com.renrerel.aigym.feature.program.ProgramBoundary
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.programcreation.DemoProgramCreationBoundary
import com.renrerel.aigym.feature.programcreation.ProgramStartCreate

/**
 * Delegates to the demo program boundary, but starts programs
 * through the DemoProgramCreationBoundary for the given scope.
 */
class LegacyProgramBoundaryAdapter(
    programs: DemoProgramBoundary,
    private val creation: DemoProgramCreationBoundary,
    private val scope: ProgramScope,
) : ProgramBoundary by programs {
    /**
     * Ignores `athleteId` and `generation`. The request goes to `creation` with the scope fixed at
     * construction, so each adapter starts programs for one scope only.
     */
    override suspend fun startProgram(
        athleteId: String,
        generation: Long,
        request: ProgramStartCreate,
    ): SoloVbtProgramRead = creation.start(scope, request)
}
