/*
 * Keeps one athlete's weekly strength read as observable state for a configured scope. Configuring
 * a new scope or invalidating the session clears the state to Idle and bumps an epoch counter. A
 * load records the epoch as a ticket under the lock, fetches outside it, and commits only if the
 * scope and epoch are unchanged, so results for a superseded scope are dropped. Loads start only
 * after configure has set an equal scope.
 */
package com.renrerel.aigym.feature.home

import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import java.time.DateTimeException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class WeeklyStrengthStore(private val api: WeeklyStrengthApi) : ScopeInvalidator {
    data class Scope(
        val accountId: String,
        val athleteId: String,
        val generation: Long,
        val isDemo: Boolean,
    )

    sealed interface State {
        data object Idle : State

        data object Loading : State

        data class Ready(
            val scope: Scope,
            val value: WeeklyStrengthRead,
        ) : State

        data object Unavailable : State
    }

    private val lock = Any()
    private val mutableState = MutableStateFlow<State>(State.Idle)
    /**
     * Bumped on each scope change, invalidation and load start; a load's result is kept only if no
     * bump happened since its own.
     */
    private var epoch = 0L
    private var scope: Scope? = null

    val state: StateFlow<State> = mutableState.asStateFlow()

    fun configure(next: Scope) {
        synchronized(lock) {
            // Reconfiguring with an equal scope keeps the current state and any load in flight.
            if (scope == next) return
            scope = next
            epoch += 1
            mutableState.value = State.Idle
        }
    }

    /**
     * The generation argument is not consulted; the scope is cleared, so later loads return early
     * until configure runs again.
     */
    override fun invalidateForSessionGeneration(generation: Long) = synchronized(lock) {
        scope = null
        epoch += 1
        mutableState.value = State.Idle
    }

    suspend fun load(expected: Scope) {
        val ticket =
            synchronized(lock) {
                // A second load for the same scope while one is running is skipped rather than
                // fetching twice.
                if (scope != expected || mutableState.value is State.Loading) return
                epoch += 1
                mutableState.value = State.Loading
                epoch
            }
        // Demo scopes never reach the api and settle as Unavailable.
        if (expected.isDemo) {
            commit(expected, ticket, State.Unavailable)
            return
        }
        try {
            val read =
                api
                    .get(athleteId = expected.athleteId, generation = expected.generation)
                    .validated()
            commit(expected, ticket, State.Ready(expected, read))
        } catch (cancellation: CancellationException) {
            // Resetting to Idle lets a later load start again, and the rethrow keeps cancellation
            // propagating to the caller.
            commit(expected, ticket, State.Idle)
            throw cancellation
        } catch (_: ApiException) {
            // Request failures and invalid reads both leave the store Unavailable.
            commit(expected, ticket, State.Unavailable)
        } catch (_: IllegalArgumentException) {
            commit(expected, ticket, State.Unavailable)
        } catch (_: java.time.DateTimeException) {
            commit(expected, ticket, State.Unavailable)
        }
    }

    private fun commit(
        expected: Scope,
        ticket: Long,
        state: State,
    ) = synchronized(lock) {
        // For example, a load takes ticket 3; if configure runs meanwhile, epoch becomes 4 and
        // that load's result is discarded.
        if (scope == expected && epoch == ticket) mutableState.value = state
    }
}
