/*
 * Tests the goal restart in GoalStore against a boundary that logs each idempotency key and
 * answers through a reply that tests can swap. One test feeds replies that each break one part of
 * the restart contract and expects a reload to be needed. The other loses the first answer and
 * expects the retry to reuse the key.
 */
package com.renrerel.aigym.feature.goal

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import java.io.IOException
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

class GoalStoreTest {
    private val scope = GoalStore.Scope("account", "26000000-0000-0000-0000-000000000001", 1L, isDemo = false)
    private val keys = mutableListOf<String>()
    /**
     * Replaced per case; by default it echoes the requested goal as a valid restart.
     */
    private var reply: (GoalRestartRequest) -> GoalRestartRead = { valid(it.goal) }
    private val boundary = object : GoalBoundary {
        // Every goal is offered and STRENGTH is current.
        override suspend fun load(athleteId: String, expectedSessionGeneration: Long) =
            GoalLoad(Goal.entries, currentGoal = Goal.STRENGTH)

        override suspend fun restart(athleteId: String, request: GoalRestartRequest, expectedSessionGeneration: Long): GoalRestartRead {
            keys += request.idempotencyKey
            return reply(request)
        }
    }
    private val store = GoalStore({ boundary }, { error("demo") }).apply { configure(scope) }

    /**
     * Valid here means the current contract version, the requested goal, no cancelled assignment
     * and calibration required.
     */
    private fun valid(goal: Goal) = GoalRestartRead(GoalRestartRead.CONTRACT_VERSION, goal, null, calibrationRequired = true)

    private fun failedKind() = (store.state.value as GoalStore.State.Failed).kind

    @Test
    fun aReplyBreakingTheRestartContractNeedsAReloadBeforeAnotherTry() = runTest {
        // Each reply differs from valid in one field: calibration not required, a goal other than
        // the requested one, another contract version, or a cancelled assignment id.
        val broken = listOf<(GoalRestartRequest) -> GoalRestartRead>(
            { valid(it.goal).copy(calibrationRequired = false) },
            { valid(Goal.STRENGTH) },
            { valid(it.goal).copy(contractVersion = "solo-vbt-program-v1") },
            { valid(it.goal).copy(cancelledAssignmentId = "1-2-3-4-5") },
        )
        for (next in broken) {
            store.load(scope)
            reply = next
            assertEquals(GoalStore.Result.Failed, store.submit(scope, Goal.HYPERTROPHY))
            assertEquals(GoalStore.FailureKind.REFRESH, failedKind())
            // After a REFRESH failure, retry sends nothing, so only the submits reach the
            // boundary.
            assertEquals(GoalStore.Result.Failed, store.retry(scope))
        }
        assertEquals(broken.size, keys.size)
    }

    @Test
    fun anUnansweredRestartIsRetriedWithTheSameKey() = runTest {
        store.load(scope)
        reply = { throw ApiException(ApiError.Transport(IOException())) }
        assertEquals(GoalStore.Result.Failed, store.submit(scope, Goal.HYPERTROPHY))
        assertEquals(GoalStore.FailureKind.RETRY, failedKind())
        reply = { valid(it.goal) }
        assertEquals(GoalStore.Result.Completed, store.retry(scope))
        assertEquals(2, keys.size)
        // The unanswered submit and its retry carry the same key.
        assertEquals(keys[0], keys[1])
        // The old program is gone, so no goal is current any more.
        assertEquals(GoalLoad(Goal.entries, currentGoal = null), (store.state.value as GoalStore.State.Ready).data)
    }
}
