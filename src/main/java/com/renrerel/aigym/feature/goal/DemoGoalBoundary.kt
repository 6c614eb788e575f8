/*
 * Serves goal loading and restarting for a single demo scope, using demo home data and a shared
 * DemoGoalState. Both methods reject callers whose athlete id or session generation differs from
 * the scope. load passes the home capabilities and dashboard through goalLoadFrom. restart hands
 * the request to the scope's lease.
 */
package com.renrerel.aigym.feature.goal

import com.renrerel.aigym.feature.home.data.DemoHomeApi
import java.util.concurrent.CancellationException

internal class DemoGoalBoundary(
    private val state: DemoGoalState,
    private val scope: DemoGoalState.Scope,
    private val home: DemoHomeApi,
) : GoalBoundary {
    /**
     * The lease records the state's epoch at construction, so after any invalidation restart
     * throws CancellationException even when the ids match.
     */
    private val lease = state.lease(scope)

    override suspend fun load(
        athleteId: String,
        expectedSessionGeneration: Long,
    ): GoalLoad {
        requireCurrent(athleteId, expectedSessionGeneration)
        val capabilities = home.capabilities()
        val dashboard = home.dashboard(athleteId, expectedSessionGeneration)
        return goalLoadFrom(capabilities, dashboard)
    }

    override suspend fun restart(
        athleteId: String,
        request: GoalRestartRequest,
        expectedSessionGeneration: Long,
    ): GoalRestartRead {
        requireCurrent(athleteId, expectedSessionGeneration)
        return lease.restart(request) { home.initialDashboard() }
    }

    private fun requireCurrent(
        athleteId: String,
        generation: Long,
    ) {
        // Both values must equal the scope exactly; a mismatch cancels the call instead of
        // returning an API error.
        if (athleteId != scope.athleteId || generation != scope.generation) {
            throw CancellationException("Demo goal scope is no longer active")
        }
    }
}
