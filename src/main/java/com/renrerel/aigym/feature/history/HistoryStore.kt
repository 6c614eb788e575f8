/*
 * Keeps one scope's workout history list, one opened workout detail and one bench analysis, and
 * publishes each as a StateFlow. configure picks a real or demo boundary for the scope and resets
 * all state, and invalidateForSessionGeneration drops the scope entirely. load, open and analysis
 * each reserve a request under the lock, call the boundary outside it, then lock again and apply
 * the response only if isCurrent still matches the scope and that kind's epoch. A superseding call
 * or reset bumps the epoch, so late responses return ScopeChanged without touching state. analysis
 * needs a detail that open has already loaded.
 */
package com.renrerel.aigym.feature.history

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * realBoundaryForScope is used for non-demo scopes and demoBoundaryFactory for demo ones, and
 * configure calls one of them only when it receives a scope different from the current one.
 */
class HistoryStore(
    private val realBoundaryForScope: (Scope) -> HistoryBoundary,
    private val demoBoundaryFactory: (Scope) -> HistoryBoundary,
) : ScopeInvalidator {
    /**
     * Equality covers all four fields, so the same account and athlete under a new generation
     * count as a different scope and cause a full reset in configure.
     */
    data class Scope(
        val accountId: String,
        val athleteId: String,
        val generation: Long,
        val isDemo: Boolean,
    )

    /**
     * Busy means the same target is already loading; NotAllowed means there is no next cursor or
     * the set is not part of the opened detail; Unavailable means no scope or boundary is
     * configured.
     */
    sealed interface Result {
        data object Success : Result
        data object ScopeChanged : Result
        data object Failed : Result
        data object Busy : Result
        data object NotAllowed : Result
        data object Unavailable : Result
    }

    sealed interface ListState {
        data object Idle : ListState
        data object Loading : ListState
        data class Ready(val items: List<HistoryCardRead>, val next: String?) : ListState
        /**
         * Carries the last good items and cursor after a transport failure, so the list can still
         * be shown.
         */
        data class OfflineCached(val items: List<HistoryCardRead>, val next: String?) : ListState
        data object Error : ListState
    }

    sealed interface DetailState {
        data object Idle : DetailState
        data object Loading : DetailState
        data class Ready(val value: WorkoutDetailRead) : DetailState
        data object Error : DetailState
    }

    sealed interface AnalysisState {
        data object Idle : AnalysisState
        data object Loading : AnalysisState
        data class Ready(val value: BenchAnalysisRead) : AnalysisState
        data object Error : AnalysisState
    }

    /**
     * Guards every mutable field and every flow write; boundary calls are made outside it so
     * network waits never hold the lock.
     */
    private val lock = Any()
    private var scope: Scope? = null
    private var boundary: HistoryBoundary? = null

    private var listItems: List<HistoryCardRead> = emptyList()
    private var nextCursor: String? = null
    /**
     * Set once any page succeeds since the last clear; it decides between OfflineCached and Error,
     * and what a cancelled load restores.
     */
    private var hasCachedPage = false

    private var currentDetail: WorkoutDetailRead? = null
    /**
     * Together with the detail Loading state, this marks the workout whose load makes a repeat
     * open return Busy.
     */
    private var loadingWorkoutId: String? = null

    private var loadingAnalysisSetId: String? = null

    // Bumped whenever a request of that kind is superseded, so stale responses are dropped.
    private var listEpoch = 0L
    private var detailEpoch = 0L
    private var analysisEpoch = 0L

    private val _list = MutableStateFlow<ListState>(ListState.Idle)
    val listState: StateFlow<ListState> = _list.asStateFlow()

    private val _detail = MutableStateFlow<DetailState>(DetailState.Idle)
    val detailState: StateFlow<DetailState> = _detail.asStateFlow()

    private val _analysis = MutableStateFlow<AnalysisState>(AnalysisState.Idle)
    val analysisState: StateFlow<AnalysisState> = _analysis.asStateFlow()

    /**
     * Configuring the current scope again is a no-op that keeps loaded data; any other scope
     * clears state and bumps every epoch, which makes in-flight responses stale.
     */
    fun configure(value: Scope) {
        synchronized(lock) {
            if (scope == value) return
            scope = value
            boundary = if (value.isDemo) demoBoundaryFactory(value) else realBoundaryForScope(value)
            clearLocked()
        }
    }

    override fun invalidateForSessionGeneration(generation: Long) {
        synchronized(lock) {
            scope = null
            boundary = null
            clearLocked()
        }
    }

    /**
     * With nextPage false the list is replaced from the first page, and with true the next page is
     * appended. Any running list load, whichever page, yields Busy.
     */
    suspend fun load(expectedScope: Scope? = null, nextPage: Boolean = false): Result {
        val request = synchronized(lock) {
            val active = scope ?: return Result.Unavailable
            if (expectedScope != null && expectedScope != active) return Result.ScopeChanged
            if (_list.value is ListState.Loading) return Result.Busy
            val cursor = if (nextPage) nextCursor else null
            // After a page whose nextCursor was null, asking for the next page returns NotAllowed
            // without calling the boundary.
            if (nextPage && cursor == null) return Result.NotAllowed
            val api = boundary ?: return Result.Unavailable
            listEpoch += 1
            val epoch = listEpoch
            Request(active, api, epoch, cursor, Kind.LIST).also {
                _list.value = ListState.Loading
            }
        }
        return try {
            // request.id carries the page cursor here, null for the first page.
            val page = request.boundary.page(request.scope.athleteId, request.id, request.scope.generation)
                .requireValid()
            synchronized(lock) {
                if (!isCurrent(request)) return Result.ScopeChanged
                // distinctBy keeps the first occurrence, so existing cards win over repeats.
                // Example: current [A, B] plus page [B, C] gives [A, B, C].
                val combined = if (request.id == null) {
                    page.items.distinctBy { it.workoutId }
                } else {
                    (listItems + page.items).distinctBy { it.workoutId }
                }
                listItems = combined
                nextCursor = page.nextCursor
                hasCachedPage = true
                _list.value = ListState.Ready(listItems, nextCursor)
            }
            Result.Success
        } catch (error: CancellationException) {
            // Puts the list back to its previous Ready or Idle state instead of leaving Loading,
            // then rethrows so cancellation still propagates.
            synchronized(lock) { if (isCurrent(request)) restoreListLocked() }
            throw error
        } catch (error: Exception) {
            synchronized(lock) {
                if (!isCurrent(request)) return Result.ScopeChanged
                // Only a transport failure with a cached page falls back to OfflineCached; other
                // failures, or no cached page, give Error.
                _list.value = if (error.isTransport() && hasCachedPage) {
                    ListState.OfflineCached(listItems, nextCursor)
                } else {
                    ListState.Error
                }
            }
            Result.Failed
        }
    }

    /**
     * Reopening the workout that is loading returns Busy, while a different workout supersedes it
     * through the detailEpoch bump. Any shown detail and analysis are cleared before the call.
     */
    suspend fun open(workoutId: String, expectedScope: Scope? = null): Result {
        val request = synchronized(lock) {
            val active = scope ?: return Result.Unavailable
            if (expectedScope != null && expectedScope != active) return Result.ScopeChanged
            if (_detail.value is DetailState.Loading && loadingWorkoutId == workoutId) return Result.Busy
            analysisEpoch += 1
            currentDetail = null
            loadingAnalysisSetId = null
            _analysis.value = AnalysisState.Idle
            val api = boundary ?: return Result.Unavailable
            detailEpoch += 1
            val epoch = detailEpoch
            Request(active, api, epoch, workoutId, Kind.DETAIL).also {
                loadingWorkoutId = workoutId
                _detail.value = DetailState.Loading
            }
        }
        return try {
            val detail = request.boundary.detail(
                request.scope.athleteId,
                workoutId,
                request.scope.generation,
            ).requireValid(workoutId)
            synchronized(lock) {
                if (!isCurrent(request)) return Result.ScopeChanged
                currentDetail = detail
                loadingWorkoutId = null
                _detail.value = DetailState.Ready(detail)
            }
            Result.Success
        } catch (error: CancellationException) {
            synchronized(lock) {
                if (isCurrent(request)) {
                    loadingWorkoutId = null
                    _detail.value = DetailState.Idle
                }
            }
            throw error
        } catch (_: Exception) {
            synchronized(lock) {
                if (!isCurrent(request)) return Result.ScopeChanged
                loadingWorkoutId = null
                _detail.value = DetailState.Error
            }
            Result.Failed
        }
    }

    /**
     * expectedWorkoutId is compared with the shown detail, or with the loading workout when none
     * is shown; a mismatch returns ScopeChanged. Bumping both epochs drops in-flight detail and
     * analysis responses.
     */
    fun close(expectedScope: Scope? = null, expectedWorkoutId: String? = null): Result = synchronized(lock) {
        val active = scope ?: return Result.Unavailable
        if (expectedScope != null && expectedScope != active) return Result.ScopeChanged
        if (expectedWorkoutId != null &&
            (currentDetail?.workoutId ?: loadingWorkoutId) != expectedWorkoutId
        ) return Result.ScopeChanged
        detailEpoch += 1
        analysisEpoch += 1
        currentDetail = null
        loadingWorkoutId = null
        loadingAnalysisSetId = null
        _detail.value = DetailState.Idle
        _analysis.value = AnalysisState.Idle
        Result.Success
    }

    /**
     * Only sets listed in benchAnalysisSetIds that also occur among the opened detail's exercise
     * sets may be requested; a different set supersedes one that is still loading.
     */
    suspend fun analysis(
        setId: String,
        expectedScope: Scope? = null,
        expectedWorkoutId: String? = null,
    ): Result {
        val request = synchronized(lock) {
            val active = scope ?: return Result.Unavailable
            if (expectedScope != null && expectedScope != active) return Result.ScopeChanged
            val detail = currentDetail ?: return Result.NotAllowed
            if (expectedWorkoutId != null && detail.workoutId != expectedWorkoutId) {
                return Result.ScopeChanged
            }
            if (_analysis.value is AnalysisState.Loading && loadingAnalysisSetId == setId) {
                return Result.Busy
            }
            if (!detail.benchAnalysisSetIds.contains(setId)) return Result.NotAllowed
            if (detail.exercises.none { exercise -> exercise.sets.any { it.setId == setId } }) {
                return Result.NotAllowed
            }
            val api = boundary ?: return Result.Unavailable
            analysisEpoch += 1
            val epoch = analysisEpoch
            Request(active, api, epoch, setId, Kind.ANALYSIS).also {
                loadingAnalysisSetId = setId
                _analysis.value = AnalysisState.Loading
            }
        }
        return try {
            val value = request.boundary.bench(request.scope.athleteId, setId, request.scope.generation)
                .requireValid(setId)
            synchronized(lock) {
                if (!isCurrent(request)) return Result.ScopeChanged
                loadingAnalysisSetId = null
                _analysis.value = AnalysisState.Ready(value)
            }
            Result.Success
        } catch (error: CancellationException) {
            synchronized(lock) {
                if (isCurrent(request)) {
                    loadingAnalysisSetId = null
                    _analysis.value = AnalysisState.Idle
                }
            }
            throw error
        } catch (_: Exception) {
            synchronized(lock) {
                if (!isCurrent(request)) return Result.ScopeChanged
                loadingAnalysisSetId = null
                _analysis.value = AnalysisState.Error
            }
            Result.Failed
        }
    }

    /**
     * Callers must hold lock. The epoch bumps make every outstanding request fail isCurrent even
     * if the same scope is configured again later.
     */
    private fun clearLocked() {
        listEpoch += 1
        detailEpoch += 1
        analysisEpoch += 1
        listItems = emptyList()
        nextCursor = null
        hasCachedPage = false
        currentDetail = null
        loadingWorkoutId = null
        loadingAnalysisSetId = null
        _list.value = ListState.Idle
        _detail.value = DetailState.Idle
        _analysis.value = AnalysisState.Idle
    }

    private fun restoreListLocked() {
        _list.value = if (hasCachedPage) ListState.Ready(listItems, nextCursor) else ListState.Idle
    }

    /**
     * Both checks are needed: the scope check rejects responses after invalidation or
     * reconfiguration, and the epoch check rejects ones superseded within the same scope.
     */
    private fun isCurrent(request: Request): Boolean {
        if (scope != request.scope) return false
        return when (request.kind) {
            Kind.LIST -> listEpoch == request.epoch
            Kind.DETAIL -> detailEpoch == request.epoch
            Kind.ANALYSIS -> analysisEpoch == request.epoch
        }
    }

    private enum class Kind { LIST, DETAIL, ANALYSIS }

    /**
     * id is the page cursor for LIST, the workout id for DETAIL and the set id for ANALYSIS.
     */
    private data class Request(
        val scope: Scope,
        val boundary: HistoryBoundary,
        val epoch: Long,
        val id: String?,
        val kind: Kind,
    )

    /**
     * Only an ApiException wrapping ApiError.Transport counts, so other errors make load show
     * Error even with cached items.
     */
    private fun Exception.isTransport(): Boolean {
        return this is ApiException && error is ApiError.Transport
    }
}
