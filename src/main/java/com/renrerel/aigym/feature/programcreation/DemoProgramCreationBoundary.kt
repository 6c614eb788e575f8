/*
 * Serves program creation for a demo scope from supplied dashboards instead of a remote service.
 * Start and active first check the requested scope against the bound one, then hand over to the
 * goal lease, passing the dashboard supplier with or without a program.
 */
package com.renrerel.aigym.feature.programcreation

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.feature.goal.DemoGoalState
import com.renrerel.aigym.feature.home.model.SoloVbtDashboardRead
import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.validateProgram

class DemoProgramCreationBoundary(
    private val scope: ProgramScope,
    private val lease: DemoGoalState.Lease,
    private val unavailableDashboard: () -> SoloVbtDashboardRead,
    private val availableDashboard: () -> SoloVbtDashboardRead,
) : ProgramCreationBoundary {
    /**
     * The scope parameter shadows the field, so requireScope compares the caller's scope against
     * the bound one.
     */
    override suspend fun start(scope: ProgramScope, request: ProgramStartCreate): SoloVbtProgramRead {
        requireScope(scope)
        return lease.startProgram(request, availableDashboard) {
            // This is the program source given to the lease: requireNotNull throws
            // IllegalArgumentException when the dashboard has no program, and validation is always
            // in demo mode.
            requireNotNull(availableDashboard().program).also { validateProgram(it, true) }
        }
    }

    override suspend fun active(scope: ProgramScope): SoloVbtProgramRead? {
        requireScope(scope)
        // A null from the lease is returned as is; only a present program is validated.
        return lease.activeProgram(unavailableDashboard)?.also { validateProgram(it, true) }
    }

    /**
     * Unlike start and active, this skips the scope check.
     */
    fun initializeNoProgramOnce(): SoloVbtDashboardRead = lease.initializeNoProgramOnce(unavailableDashboard)

    private fun requireScope(requested: ProgramScope) {
        // A different scope and a non-demo bound scope give the same 409 rejection.
        if (requested != scope || !scope.isDemo) throw ApiException(ApiError.ClientRejection(409, null))
    }
}
