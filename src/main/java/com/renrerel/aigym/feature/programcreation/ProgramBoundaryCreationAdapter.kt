/*
 * Adapts a ProgramBoundary to ProgramCreationBoundary. Start and active pass the scope's athlete
 * id and generation to the boundary and validate any returned program with the scope's demo flag,
 * and validate turns argument errors into an invalid-response API error.
 */
package com.renrerel.aigym.feature.programcreation

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead
import com.renrerel.aigym.feature.program.ProgramBoundary
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.validateProgram

class ProgramBoundaryCreationAdapter(
    private val boundary: ProgramBoundary,
) : ProgramCreationBoundary {
    @Throws(ApiException::class)
    override suspend fun start(scope: ProgramScope, request: ProgramStartCreate): SoloVbtProgramRead = validate {
        boundary.startProgram(scope.athleteId, scope.generation, request).also {
            validateProgram(it, scope.isDemo)
        }
    }

    @Throws(ApiException::class)
    override suspend fun active(scope: ProgramScope): SoloVbtProgramRead? = validate {
        // A null active program skips validation and is returned as null.
        boundary.activeProgram(scope.athleteId, scope.generation)?.also {
            validateProgram(it, scope.isDemo)
        }
    }

    @Throws(ApiException::class)
    private suspend fun <T> validate(block: suspend () -> T): T = try {
        block()
    } catch (error: IllegalArgumentException) {
        throw ApiException(ApiError.InvalidResponse(null))
    }
}
