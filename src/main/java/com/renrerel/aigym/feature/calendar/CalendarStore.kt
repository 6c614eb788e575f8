/*
 * Loads a workout calendar for one configured scope and publishes the outcome through state. load
 * records the range, sets Loading and fetches from demo data or the scope's API outside the lock,
 * then commit publishes the result only if that request is still the newest. Successful network
 * reads are cached per scope and range. When a later transport failure hits the same pair, the
 * cached read is served as OfflineCached.
 */
package com.renrerel.aigym.feature.calendar

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlin.ranges.ClosedRange
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CalendarStore(
    private val apiForScope: (Scope) -> CalendarApi,
) : ScopeInvalidator {
    data class Scope(
        val accountId: String,
        val athleteId: String,
        val generation: Long,
        val isDemo: Boolean,
    )

    sealed interface State {
        data object Idle : State
        data object Loading : State
        data class Ready(val value: WorkoutCalendarRead) : State
        data class OfflineCached(val value: WorkoutCalendarRead) : State
        data object TransportError : State
        data object Rejected : State
    }

    private val lock = Any()
    /**
     * The key is the exact scope and range, so overlapping ranges never share entries; only
     * invalidateForSessionGeneration clears it.
     */
    private val cache =
        mutableMapOf<Pair<Scope, ClosedRange<LocalDate>>, WorkoutCalendarRead>()
    private val mutableState = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = mutableState.asStateFlow()
    private var scope: Scope? = null
    private var lastRange: ClosedRange<LocalDate>? = null
    /**
     * Each configure, load and invalidate bumps this, so any earlier in-flight request stops
     * matching in commit.
     */
    private var epoch = 0L

    fun configure(next: Scope) = synchronized(lock) {
        epoch += 1
        scope = next
        lastRange = null
        mutableState.value = State.Idle
    }

    override fun invalidateForSessionGeneration(generation: Long) = synchronized(lock) {
        epoch += 1
        scope = null
        lastRange = null
        cache.clear()
        mutableState.value = State.Idle
    }

    suspend fun load(range: ClosedRange<LocalDate>) {
        // Ranges must be non-empty and span at most 365 days.
        require(!range.isEmpty() && range.start.plusDays(365) >= range.endInclusive)
        val request = synchronized(lock) {
            // With no scope configured, load returns quietly and neither lastRange nor state
            // changes.
            val activeScope = scope ?: return
            epoch += 1
            lastRange = range
            mutableState.value = State.Loading
            Request(activeScope, range, epoch)
        }
        // Demo scopes never touch the network or the cache.
        if (request.scope.isDemo) {
            commit(request) {
                State.Ready(DemoCalendarApi.calendar(request.range))
            }
            return
        }
        try {
            val result = apiForScope(request.scope).calendar(
                request.scope.athleteId,
                range.start, range.endInclusive,
                request.scope.generation,
            )
            val validated = result.requireExactRange(range)
            commit(request) {
                cache[request.scope to request.range] = validated
                State.Ready(validated)
            }
        } catch (failure: CancellationException) {
            // Rethrown so cancellation propagates; state stays Loading until the next load or
            // reset.
            throw failure
        } catch (failure: ApiException) {
            commit(request) {
                if (failure.error is ApiError.Transport) cache[request.scope to request.range]
                    ?.let(State::OfflineCached)
                    ?: State.TransportError
                else State.Rejected
            }
        } catch (failure: IllegalArgumentException) {
            commit(request) { State.Rejected }
        }
    }

    suspend fun retry() {
        synchronized(lock) { lastRange }?.let { load(it) }
    }

    // Publishes the result only if no newer configure/load/invalidate happened meanwhile.
    private fun commit(request: Request, next: () -> State) = synchronized(lock) {
        if (scope == request.scope && epoch == request.epoch && lastRange == request.range) {
            // next runs under the lock and only for the current request, so a stale response can
            // never write into the cache.
            mutableState.value = next()
        }
    }

    private data class Request(
        val scope: Scope,
        val range: ClosedRange<LocalDate>,
        val epoch: Long,
    )
}
