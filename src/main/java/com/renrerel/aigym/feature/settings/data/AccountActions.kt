/*
 * Runs account deletion for one account scope at a time and publishes its progress as a StateFlow.
 * configure installs the scope and, for non-demo scopes, a boundary built by boundaryForScope.
 * invalidateForSessionGeneration clears both. delete snapshots the scope, boundary and counters
 * under the lock, then calls the boundary and logout outside it. It writes an outcome to the state
 * only if that snapshot is still current. Every state write and counter update happens under the
 * single lock.
 */
package com.renrerel.aigym.feature.settings.data

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccountActions(
    private val boundaryForScope: (Scope) -> AccountDeletionBoundary,
    private val logout: suspend (Long) -> Boolean,
) : ScopeInvalidator {
    data class Scope(
        val accountId: String,
        val sessionGeneration: Long,
        val isDemo: Boolean,
    )

    enum class Failure {
        DemoModeBlocked,
        Unavailable,
        Rejected,
    }

    sealed interface DeleteResult {
        data object Deleted : DeleteResult

        data object AlreadyInProgress : DeleteResult

        data object NoActiveScope : DeleteResult

        data object ScopeChanged : DeleteResult

        data class Failed(
            val failure: Failure,
        ) : DeleteResult
    }

    sealed interface State {
        data object Idle : State

        data object Deleting : State

        data class Failed(
            val failure: Failure,
        ) : State
    }

    private val lock = Any()
    private val mutableState = MutableStateFlow<State>(State.Idle)
    private var scope: Scope? = null
    private var boundary: AccountDeletionBoundary? = null
    /**
     * configure and invalidation bump both counters. Starting a delete bumps operationEpoch too,
     * so any older Request fails isCurrent.
     */
    private var epoch = 0L
    private var operationEpoch = 0L

    val state: StateFlow<State> = mutableState.asStateFlow()

    fun configure(
        accountId: String,
        sessionGeneration: Long,
        isDemo: Boolean,
    ) {
        val candidate = Scope(accountId, sessionGeneration, isDemo)
        synchronized(lock) {
            // An equal scope is a no-op, so a running delete or a Failed state survives. For
            // example, calling configure("a", 3, false) twice keeps the first boundary.
            if (scope == candidate) return
            epoch++
            operationEpoch++
            scope = candidate
            // Demo scopes get no boundary. delete checks isDemo first, so they report
            // DemoModeBlocked, not Unavailable.
            boundary = if (candidate.isDemo) null else boundaryForScope(candidate)
            mutableState.value = State.Idle
        }
    }

    override fun invalidateForSessionGeneration(generation: Long) {
        synchronized(lock) {
            epoch++
            operationEpoch++
            scope = null
            boundary = null
            mutableState.value = State.Idle
        }
    }

    suspend fun delete(expectedScope: Scope? = null): DeleteResult {
        val request =
            synchronized(lock) {
                // Only one delete may run at a time. A second caller gets AlreadyInProgress and
                // the state is left untouched.
                if (mutableState.value == State.Deleting) {
                    return DeleteResult.AlreadyInProgress
                }
                val currentScope = scope ?: return DeleteResult.NoActiveScope
                // Lets a caller refuse to delete if the account or session generation changed
                // since it captured expectedScope.
                if (expectedScope != null && expectedScope != currentScope) {
                    return DeleteResult.ScopeChanged
                }
                if (currentScope.isDemo) {
                    mutableState.value = State.Failed(Failure.DemoModeBlocked)
                    return DeleteResult.Failed(Failure.DemoModeBlocked)
                }
                val currentBoundary = boundary
                    ?: run {
                        mutableState.value = State.Failed(Failure.Unavailable)
                        return DeleteResult.Failed(Failure.Unavailable)
                    }
                // The pre-increment gives this request its own operationEpoch and switches the
                // state to Deleting within the same lock.
                Request(
                    scope = currentScope,
                    boundary = currentBoundary,
                    epoch = epoch,
                    operationEpoch = ++operationEpoch,
                ).also { mutableState.value = State.Deleting }
            }

        return try {
            // The network call and logout run outside the lock, so configure or invalidate can
            // interleave. That is why currency is checked again afterwards.
            request.boundary.delete(request.scope.sessionGeneration)
            val current =
                synchronized(lock) {
                    isCurrent(request)
                }
            // If the scope changed during the call, a successful deletion becomes a cancellation.
            // The catch below then rethrows it and leaves the newer state alone.
            if (!current) throw CancellationException("Account scope changed")
            // A false result from logout is treated the same as a scope change.
            if (
                !logout(request.scope.sessionGeneration)
            ) {
                throw CancellationException("Session scope changed")
            }
            synchronized(lock) {
                if (isCurrent(request)) mutableState.value = State.Idle
            }
            DeleteResult.Deleted
        } catch (error: CancellationException) {
            synchronized(lock) {
                if (isCurrent(request)) mutableState.value = State.Idle
            }
            throw error
        } catch (error: Exception) {
            val failure = remoteFailure(error)
            synchronized(lock) {
                // A failure from a stale request surfaces as cancellation instead of overwriting
                // the newer scope's state.
                if (!isCurrent(request)) throw CancellationException("Account scope changed")
                mutableState.value = State.Failed(failure)
                DeleteResult.Failed(failure)
            }
        }
    }

    // A request stays current until the scope is reconfigured, invalidated or a newer operation starts.
    private fun isCurrent(request: Request): Boolean =
        scope == request.scope &&
            epoch == request.epoch &&
            operationEpoch == request.operationEpoch

    /**
     * Transport and Server errors map to Unavailable. Any other ApiError maps to Rejected, and so
     * does any non-ApiException, because the safe cast yields null.
     */
    private fun remoteFailure(error: Throwable): Failure =
        when ((error as? ApiException)?.error) {
            is ApiError.Transport,
            is ApiError.Server,
            -> Failure.Unavailable
            else -> Failure.Rejected
        }

    /**
     * Snapshot taken under the lock. Its boundary is used for the call even if configure replaces
     * the field meanwhile.
     */
    private data class Request(
        val scope: Scope,
        val boundary: AccountDeletionBoundary,
        val epoch: Long,
        val operationEpoch: Long,
    )
}
