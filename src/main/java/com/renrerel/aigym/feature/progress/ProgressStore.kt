/*
 * Keeps the strength-progress state for one account and athlete scope, and loads it through a
 * boundary built for that scope by the demo or the real factory. configure and
 * invalidateForSessionGeneration replace or clear the scope, bump the epoch, drop the cache and
 * reset the state to Idle. load takes a snapshot of scope, boundary and a new epoch under the
 * lock. It then calls the boundary outside the lock and re-checks the scope and epoch before
 * publishing the result. The Loading state allows only one request at a time.
 */
package com.renrerel.aigym.feature.progress

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.feature.home.model.SoloVbtStrengthProgressRead
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProgressStore(
    private val realBoundaryFactory: (Scope) -> ProgressBoundary,
    private val demoBoundaryFactory: (Scope) -> ProgressBoundary,
) : ScopeInvalidator {
    data class Scope(val accountId: String, val athleteId: String, val generation: Long, val isDemo: Boolean)
    sealed interface State {
        data object Idle : State
        data object Loading : State
        data class Ready(val value: SoloVbtStrengthProgressRead) : State
        data class OfflineCached(val value: SoloVbtStrengthProgressRead) : State
        data object Error : State
    }
    sealed interface Result {
        data object Success : Result
        data object Failed : Result
        data object Busy : Result
        data object ScopeChanged : Result
        data object Unavailable : Result
    }

    private val lock = Any(); private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()
    private var scope: Scope? = null; private var boundary: ProgressBoundary? = null
    private var epoch = 0L
    private var cached: SoloVbtStrengthProgressRead? = null

    /**
     * An equal Scope is a no-op, so calling this again with the same values keeps the cached value
     * and the current state.
     */
    fun configure(value: Scope) = synchronized(lock) {
        if (scope != value) { scope = value; boundary = (if (value.isDemo) demoBoundaryFactory else realBoundaryFactory)(value); epoch++; cached = null; _state.value = State.Idle }
    }

    /**
     * Clears the scope and boundary, so load returns Unavailable until configure is called again.
     */
    override fun invalidateForSessionGeneration(generation: Long) = synchronized(lock) {
        scope = null; boundary = null; epoch++; cached = null; _state.value = State.Idle
    }

    suspend fun load(expectedScope: Scope? = null): Result {
        val snapshot = synchronized(lock) {
            val current = scope ?: return Result.Unavailable
            if (expectedScope != null && expectedScope != current) return Result.ScopeChanged
            if (_state.value is State.Loading) return Result.Busy
            val currentBoundary = boundary ?: return Result.Unavailable
            // A new epoch per request means any older in-flight result is discarded even when the
            // scope is unchanged.
            epoch++; val requestEpoch = epoch
            _state.value = State.Loading; Triple(current, currentBoundary, requestEpoch)
        }
        // Results are applied only if neither the scope nor the epoch changed while the request was running.
        return try {
            // The boundary call runs without the lock, so configure or invalidation can happen
            // while it is pending.
            val value = snapshot.second.load(snapshot.first.athleteId, snapshot.first.generation).requireValidStrengthProgress()
            synchronized(lock) {
                if (scope != snapshot.first || epoch != snapshot.third) return Result.ScopeChanged
                cached = value; _state.value = State.Ready(value); Result.Success
            }
        } catch (cancelled: CancellationException) {
            // On cancellation the state falls back to Ready with the cached value, or to Idle, so
            // it does not stay Loading. The exception is then rethrown.
            synchronized(lock) { if (scope == snapshot.first && epoch == snapshot.third) _state.value = cached?.let { State.Ready(it) } ?: State.Idle }
            throw cancelled
        } catch (failure: Exception) {
            synchronized(lock) {
                if (scope != snapshot.first || epoch != snapshot.third) return Result.ScopeChanged
                // OfflineCached is used only for transport failures when a value is cached; an
                // ApiException with any other error, or any other exception, yields Error.
                _state.value = if (failure is ApiException && failure.error is ApiError.Transport && cached != null) State.OfflineCached(checkNotNull(cached)) else State.Error
                Result.Failed
            }
        }
    }
}
