/*
 * Loads calibration and sensor-binding data for one configured scope and publishes the outcome
 * through a StateFlow. configure and invalidateForSessionGeneration replace the scope and bump an
 * epoch. load snapshots scope and epoch under the lock, calls the API outside it, then commits
 * only if neither changed in the meantime. Successful results are cached per scope so transport
 * failures can fall back to OfflineCached. Without a prior configure, load returns and leaves the
 * state unchanged.
 */
package com.renrerel.aigym.feature.home.context

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HomeContextStore(
    private val apiForScope: (Scope) -> HomeContextApi,
) : ScopeInvalidator {
    /**
     * Wraps a single API in a factory that ignores the scope.
     */
    constructor(api: HomeContextApi) : this({ api })

    data class Scope(
        val accountId: String,
        val athleteId: String,
        val sessionGeneration: Long,
        val isDemo: Boolean,
    )

    sealed interface State {
        data object Idle : State
        data object Loading : State

        data class Ready(
            val calibration: CalibrationRead?,
            val binding: SensorBindingResult,
        ) : State

        data class OfflineCached(
            val calibration: CalibrationRead?,
            val binding: SensorBindingResult,
        ) : State

        data class Unavailable(val reason: NonActionableReason) : State
        data class Error(val retryable: Boolean) : State
    }

    private data class Request(
        val scope: Scope,
        val epoch: Long,
    )

    private val lock = Any()
    private var scope: Scope? = null
    /**
     * Every configure, invalidation and load increments this, so a commit is accepted only while
     * it still matches its request.
     */
    private var epoch = 0L
    /**
     * Keyed by the whole Scope, so a changed sessionGeneration or demo flag never reuses another
     * entry.
     */
    private val cache = mutableMapOf<Scope, State.Ready>()
    private val mutableState = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = mutableState.asStateFlow()

    fun configure(
        accountId: String,
        athleteId: String,
        sessionGeneration: Long,
        isDemo: Boolean = false,
    ) {
        synchronized(lock) {
            epoch += 1
            scope = Scope(accountId, athleteId, sessionGeneration, isDemo)
            mutableState.value = State.Idle
        }
    }

    override fun invalidateForSessionGeneration(generation: Long) {
        synchronized(lock) {
            epoch += 1
            scope = null
            // With the cache gone, a later transport failure yields a retryable Error instead of
            // OfflineCached.
            cache.clear()
            mutableState.value = State.Idle
        }
    }

    suspend fun load() {
        val request = synchronized(lock) {
            val current = scope ?: return
            // A second load started before the first finishes turns the first one's commit into a
            // no-op.
            epoch += 1
            Request(current, epoch).also { mutableState.value = State.Loading }
        }
        try {
            val api = apiForScope(request.scope)
            val calibration = api.activeCalibration(
                request.scope.athleteId,
                request.scope.sessionGeneration,
            )
            val projection = calibration?.safeProjection()
            // A null calibration gives a null projection, so the binding is still fetched and
            // Ready holds a null calibration.
            if (projection !is CalibrationProjection.NonActionable) {
                val binding = api.sensorBinding(
                    request.scope.athleteId,
                    request.scope.sessionGeneration,
                )
                commit(request) {
                    State.Ready(calibration, binding).also { cache[request.scope] = it }
                }
                return
            }
            commit(request) { State.Unavailable(projection.reason) }
        } catch (error: ApiException) {
            commit(request) {
                // If a first load produced Ready and a second times out, the state becomes
                // OfflineCached with the same data.
                if (error.error is ApiError.Transport) {
                    cache[request.scope]
                        ?.let { State.OfflineCached(it.calibration, it.binding) }
                        ?: State.Error(retryable = true)
                } else {
                    State.Error(retryable = false)
                }
            }
        }
    }

    private fun commit(request: Request, next: () -> State) {
        synchronized(lock) {
            // Results of a superseded load or a changed scope are dropped.
            if (epoch != request.epoch || scope != request.scope) return
            // next runs under the lock, so the Ready branch writes the cache only for a current
            // request.
            mutableState.value = next()
        }
    }
}
