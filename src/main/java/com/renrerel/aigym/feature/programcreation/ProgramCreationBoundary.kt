/*
 * Contract for program creation: start creates a program for a scope, and active returns the
 * current one or null, with failures reported as ApiException.
 */
package com.renrerel.aigym.feature.programcreation

import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead
import com.renrerel.aigym.feature.program.ProgramScope

interface ProgramCreationBoundary {
    @Throws(ApiException::class)
    suspend fun start(scope: ProgramScope, request: ProgramStartCreate): SoloVbtProgramRead

    @Throws(ApiException::class)
    suspend fun active(scope: ProgramScope): SoloVbtProgramRead?
}
