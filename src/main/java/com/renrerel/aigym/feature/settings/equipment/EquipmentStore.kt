/*
 * Holds one athlete scope's equipment profile, loads and saves it through an EquipmentBoundary,
 * and publishes progress as a State flow plus an editable Draft flow. configure must supply a
 * scope before anything else runs. Each operation snapshots its inputs under the lock, calls the
 * boundary outside it, then re-locks and applies the result only if isCurrent still holds,
 * otherwise throwing CancellationException. A transient save failure is kept so retry can resend
 * the same payload and idempotency key. A conflict blocks saves until a later load succeeds.
 */
package com.renrerel.aigym.feature.settings.equipment

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * boundaryForScope runs once per distinct scope passed to configure. newIdempotencyKey runs each
 * time a save needs a fresh payload rather than a reused retry.
 */
class EquipmentStore(
    private val boundaryForScope: (Scope) -> EquipmentBoundary,
    private val newIdempotencyKey: () -> String = { UUID.randomUUID().toString() },
) : ScopeInvalidator {
    // Compared by value: configure ignores an equal Scope, and an expectedScope that differs from
    // the active one yields ScopeChanged.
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
            val profile: EquipmentProfileRead,
            val draft: Draft,
        ) : State

        data class Absent(
            val draft: Draft,
        ) : State

        data class Saving(
            val draft: Draft,
        ) : State

        data class Failed(
            val failure: Failure,
            val draft: Draft?,
        ) : State
    }

    data class Draft(
        val barMassKg: BigDecimal,
        val selectedDenominations: List<BigDecimal>,
        val sensorSpacingM: BigDecimal,
    )

    // Transient comes from transport or server errors. ConflictRefreshRequired comes from a 409 on
    // save, or from a load failure while that conflict is outstanding. Everything else is
    // Rejected.
    enum class Failure {
        Transient,
        Rejected,
        ConflictRefreshRequired,
    }

    sealed interface Result {
        data object ScopeChanged : Result

        data object Unavailable : Result

        data object Busy : Result

        data object RefreshRequired : Result

        data object ProfileMissing : Result

        data object UnsupportedDenomination : Result

        data object InvalidSpacing : Result

        data class Loaded(
            val profile: EquipmentProfileRead,
        ) : Result

        data class Absent(
            val draft: Draft,
        ) : Result

        data class Saved(
            val profile: EquipmentProfileRead,
        ) : Result

        data class Failed(
            val failure: Failure,
        ) : Result
    }

    // Guards every private var below and all writes to both flows, so state and draft are updated
    // in one locked step.
    private val lock = Any()
    private val mutableState = MutableStateFlow<State>(State.Idle)
    private val mutableDraft = MutableStateFlow<Draft?>(null)

    val state: StateFlow<State> = mutableState.asStateFlow()
    val draft: StateFlow<Draft?> = mutableDraft.asStateFlow()

    // Null before any load, after an absent result or a load failure, and after a reset.
    val profileSnapshot: EquipmentProfileRead?
        get() = synchronized(lock) { profile }

    private var scope: Scope? = null
    private var boundary: EquipmentBoundary? = null

    // epoch changes with the scope; operationEpoch also changes with every started operation,
    // so results of superseded operations are discarded.
    private var epoch = 0L
    private var operationEpoch = 0L
    private var profile: EquipmentProfileRead? = null
    // True only after the server reported no profile. It lets an equipment save go out with
    // expectedRevision 0 instead of ProfileMissing.
    private var knownAbsent = false
    // Set by a 409 on save. Until a load succeeds, saves and retries are refused and load failures
    // show as ConflictRefreshRequired.
    private var refreshRequired = false
    // Set after any load failure or a conflict. Saves and retries return RefreshRequired until a
    // load succeeds.
    private var loadRequired = false
    // The last save that failed transiently. retry resends it, and payloadForCandidateLocked can
    // reuse its key.
    private var pendingRetry: SaveRequest? = null

    // An equal scope is a no-op, so the cached profile survives repeated calls. Otherwise bumping
    // both epochs makes any in-flight load or save discard its result.
    fun configure(next: Scope) {
        synchronized(lock) {
            if (scope == next) return
            epoch += 1
            operationEpoch += 1
            scope = next
            boundary = boundaryForScope(next)
            profile = null
            knownAbsent = false
            refreshRequired = false
            loadRequired = false
            pendingRetry = null
            mutableDraft.value = null
            mutableState.value = State.Idle
        }
    }

    // Clears scope and boundary, so every operation returns Unavailable until configure runs
    // again. The epoch bumps discard in-flight results as configure's do.
    override fun invalidateForSessionGeneration(generation: Long) {
        synchronized(lock) {
            epoch += 1
            operationEpoch += 1
            scope = null
            boundary = null
            profile = null
            knownAbsent = false
            refreshRequired = false
            loadRequired = false
            pendingRetry = null
            mutableDraft.value = null
            mutableState.value = State.Idle
        }
    }

    // Refused with Busy while another load or save runs. If configure or invalidation happens
    // during the boundary call, the result is thrown away as a CancellationException instead of
    // overwriting the new scope's state.
    suspend fun load(expectedScope: Scope? = null): Result {
        val request =
            synchronized(lock) {
                val activeScope = scope ?: return Result.Unavailable
                if (expectedScope != null && expectedScope != activeScope) return Result.ScopeChanged
                if (mutableState.value == State.Loading || mutableState.value is State.Saving) return Result.Busy
                val activeBoundary = boundary ?: return Result.Unavailable
                operationEpoch += 1
                LoadRequest(activeScope, activeBoundary, epoch, operationEpoch).also {
                    mutableState.value = State.Loading
                }
            }
        return try {
            when (val result = request.boundary.load(request.scope.athleteId, request.scope.sessionGeneration)) {
                is EquipmentLoadResult.Profile -> synchronized(lock) {
                    if (!isCurrent(request)) throw CancellationException("Equipment scope changed")
                    profile = result.value
                    knownAbsent = false
                    refreshRequired = false
                    loadRequired = false
                    pendingRetry = null
                    val loadedDraft = draftFrom(result.value)
                    mutableDraft.value = loadedDraft
                    mutableState.value = State.Ready(result.value, loadedDraft)
                    Result.Loaded(result.value)
                }

                // With no stored profile the editor starts from the default draft, and knownAbsent
                // allows a first save at revision 0.
                EquipmentLoadResult.Absent -> synchronized(lock) {
                    if (!isCurrent(request)) throw CancellationException("Equipment scope changed")
                    profile = null
                    knownAbsent = true
                    refreshRequired = false
                    loadRequired = false
                    pendingRetry = null
                    val defaultDraft = defaultDraft()
                    mutableDraft.value = defaultDraft
                    mutableState.value = State.Absent(defaultDraft)
                    Result.Absent(defaultDraft)
                }
            }
        } catch (error: CancellationException) {
            // Reached by caller cancellation or by the stale-result throws above. Only a
            // still-current request replaces its own Loading with state rebuilt from the stored
            // fields.
            synchronized(lock) {
                if (isCurrent(request)) restoreVisibleStateLocked()
            }
            throw error
        } catch (error: Exception) {
            // Any load failure clears the profile and sets loadRequired but keeps the current
            // draft. The throw below leaves the function directly, since sibling catch clauses do
            // not handle it.
            val failure = loadFailure(error)
            synchronized(lock) {
                if (!isCurrent(request)) throw CancellationException("Equipment scope changed")
                profile = null
                knownAbsent = false
                pendingRetry = null
                loadRequired = true
                // While a conflict is outstanding the visible state stays ConflictRefreshRequired,
                // though the caller still receives the mapped failure.
                if (refreshRequired) {
                    mutableState.value = State.Failed(Failure.ConflictRefreshRequired, mutableDraft.value)
                } else {
                    mutableState.value = State.Failed(failure, mutableDraft.value)
                }
                Result.Failed(failure)
            }
        }
    }

    // Sensor spacing is carried over from the current draft, or the default when there is none.
    // beginAndSave then re-checks scope and busy state under a second lock.
    suspend fun saveEquipment(
        barMassKg: BigDecimal,
        selectedDenominations: Collection<BigDecimal>,
        expectedScope: Scope? = null,
    ): Result {
        val nextDraft =
            synchronized(lock) {
                if (expectedScope != null && expectedScope != scope) return Result.ScopeChanged
                // A single denomination mapped to null rejects the whole save. The rest are
                // de-duplicated and sorted largest first, so 10, 20, 10 becomes 20, 10 when both
                // map to themselves.
                val canonical = selectedDenominations.map(::canonicalOfferedDenomination)
                if (canonical.any { it == null }) return Result.UnsupportedDenomination
                Draft(
                    barMassKg = barMassKg,
                    selectedDenominations = canonical.filterNotNull().distinct().sortedDescending(),
                    sensorSpacingM = mutableDraft.value?.sensorSpacingM ?: DEFAULT_SENSOR_SPACING_M,
                )
            }
        return beginAndSave(nextDraft, SaveKind.Equipment, expectedScope)
    }

    suspend fun saveSpacing(
        sensorSpacingM: BigDecimal,
        expectedScope: Scope? = null,
    ): Result {
        val nextDraft =
            synchronized(lock) {
                if (expectedScope != null && expectedScope != scope) return Result.ScopeChanged
                if (!sensorSpacingM.sameNumericValue(SENSOR_SPACING_CLOSE_M) &&
                    !sensorSpacingM.sameNumericValue(DEFAULT_SENSOR_SPACING_M)
                ) {
                    return Result.InvalidSpacing
                }
                // Spacing can change only on a loaded profile, so a known-absent state also
                // returns ProfileMissing.
                val activeProfile = profile ?: return Result.ProfileMissing
                Draft(
                    barMassKg = activeProfile.barMassKg,
                    selectedDenominations = activeProfile.plates.map { it.denominationKg }.distinct().sortedDescending(),
                    sensorSpacingM = sensorSpacingM,
                )
            }
        return beginAndSave(nextDraft, SaveKind.Spacing, expectedScope)
    }

    // Resends the pending request with fresh epochs but an unchanged payload and key. The stored
    // base revision must equal the payload's expectedRevision: a profile at revision 3 matches a
    // payload expecting 3, and an absent profile counts as 0. With neither, the pending request is
    // dropped.
    suspend fun retry(expectedScope: Scope? = null): Result {
        val request =
            synchronized(lock) {
                val activeScope = scope ?: return Result.Unavailable
                if (expectedScope != null && expectedScope != activeScope) return Result.ScopeChanged
                if (mutableState.value is State.Saving || mutableState.value == State.Loading) return Result.Busy
                if (loadRequired || refreshRequired) return Result.RefreshRequired
                val retry = pendingRetry ?: return Result.ProfileMissing
                val expectedRevision = profile?.revision ?: if (knownAbsent) 0 else null
                if (retry.scope != activeScope || expectedRevision != retry.payload.expectedRevision) {
                    pendingRetry = null
                    return Result.ProfileMissing
                }
                operationEpoch += 1
                retry.copy(
                    epoch = epoch,
                    operationEpoch = operationEpoch,
                ).also { mutableState.value = State.Saving(it.draft) }
            }
        return executeSave(request)
    }

    // The checks run in this order: missing scope or boundary gives Unavailable, a stale
    // expectedScope gives ScopeChanged, a running operation gives Busy, a pending load or conflict
    // gives RefreshRequired, and no base gives ProfileMissing.
    private suspend fun beginAndSave(
        nextDraft: Draft,
        kind: SaveKind,
        expectedScope: Scope?,
    ): Result {
        val request =
            synchronized(lock) {
                val activeScope = scope ?: return Result.Unavailable
                if (expectedScope != null && expectedScope != activeScope) return Result.ScopeChanged
                val activeBoundary = boundary ?: return Result.Unavailable
                if (mutableState.value == State.Loading || mutableState.value is State.Saving) return Result.Busy
                if (loadRequired || refreshRequired) return Result.RefreshRequired
                val expectedBase = profile
                if (expectedBase == null && !knownAbsent) return Result.ProfileMissing
                val candidate =
                    when (kind) {
                        // An equipment save keeps the server's spacing, not the draft's, and bases
                        // on the stored revision or 0 when known absent. Each selected
                        // denomination is sent as a plate with the fixed second argument 8.
                        SaveKind.Equipment ->
                            EquipmentProfilePut(
                                barMassKg = nextDraft.barMassKg,
                                sensorSpacingM = expectedBase?.sensorSpacingM ?: DEFAULT_SENSOR_SPACING_M,
                                plates =
                                    nextDraft.selectedDenominations.sortedDescending().map {
                                        EquipmentPlate(it, 8)
                                    },
                                expectedRevision = expectedBase?.revision ?: 0,
                                idempotencyKey = "",
                            )

                        // Bar mass and plates are copied from the stored profile, so only the
                        // spacing differs from the server's copy.
                        SaveKind.Spacing ->
                            EquipmentProfilePut(
                                barMassKg = expectedBase!!.barMassKg,
                                sensorSpacingM = nextDraft.sensorSpacingM,
                                plates = expectedBase.plates,
                                expectedRevision = expectedBase.revision,
                                idempotencyKey = "",
                            )
                    }
                // The candidate's idempotency key is replaced here, by a new key or by the key of
                // a matching pending retry.
                val payload = payloadForCandidateLocked(candidate)
                operationEpoch += 1
                SaveRequest(activeScope, activeBoundary, epoch, operationEpoch, payload, nextDraft).also {
                    mutableDraft.value = nextDraft
                    mutableState.value = State.Saving(nextDraft)
                }
            }
        return executeSave(request)
    }

    // Shared by fresh saves and retries. On success the response becomes the base profile, and the
    // draft is rebuilt from it to show what was stored rather than what was sent.
    private suspend fun executeSave(request: SaveRequest): Result =
        try {
            val saved = request.boundary.save(request.scope.athleteId, request.payload, request.scope.sessionGeneration)
            synchronized(lock) {
                if (!isCurrent(request)) throw CancellationException("Equipment scope changed")
                profile = saved
                knownAbsent = false
                refreshRequired = false
                loadRequired = false
                pendingRetry = null
                val recentered = draftFrom(saved)
                mutableDraft.value = recentered
                mutableState.value = State.Ready(saved, recentered)
                Result.Saved(saved)
            }
        } catch (error: CancellationException) {
            synchronized(lock) {
                if (isCurrent(request)) restoreVisibleStateLocked()
            }
            throw error
        } catch (error: Exception) {
            val failure = saveFailure(error)
            synchronized(lock) {
                if (!isCurrent(request)) throw CancellationException("Equipment scope changed")
                // Only a transient failure keeps the request for retry. In every case the user's
                // draft stays visible.
                when (failure) {
                    Failure.Transient -> pendingRetry = request
                    Failure.ConflictRefreshRequired -> {
                        pendingRetry = null
                        refreshRequired = true
                        loadRequired = true
                    }

                    Failure.Rejected -> pendingRetry = null
                }
                mutableDraft.value = request.draft
                mutableState.value = State.Failed(failure, request.draft)
                Result.Failed(failure)
            }
        }

    // Reuses the pending retry payload (and its idempotency key) when the content is unchanged.
    private fun payloadForCandidateLocked(candidate: EquipmentProfilePut): EquipmentProfilePut {
        val existing = pendingRetry
        if (existing != null &&
            existing.scope == scope &&
            existing.payload.sameWireContent(candidate)
        ) {
            return existing.payload
        }
        // Content or scope differs, so the old retry is discarded and a later retry call returns
        // ProfileMissing.
        pendingRetry = null
        return candidate.withIdempotencyKey(newIdempotencyKey())
    }

    // Called when the current operation is cancelled. It checks in priority order: pending
    // conflict, then loaded profile with draft, then known absence with draft, else Idle.
    private fun restoreVisibleStateLocked() {
        val activeProfile = profile
        val activeDraft = mutableDraft.value
        mutableState.value =
            when {
                refreshRequired -> State.Failed(Failure.ConflictRefreshRequired, activeDraft)
                activeProfile != null && activeDraft != null -> State.Ready(activeProfile, activeDraft)
                knownAbsent && activeDraft != null -> State.Absent(activeDraft)
                else -> State.Idle
            }
    }

    // Scope and epoch change on configure or invalidation, and operationEpoch changes on every
    // started operation. A load taken at operationEpoch 5 is discarded once configure raises it to
    // 6.
    private fun isCurrent(request: OperationRequest): Boolean =
        scope == request.scope &&
            epoch == request.epoch &&
            operationEpoch == request.operationEpoch

    // Non-ApiException errors, and any ApiError other than Transport or Server, become Rejected.
    // Loads never yield a conflict here.
    private fun loadFailure(error: Throwable): Failure {
        val apiError = (error as? ApiException)?.error
        return when (apiError) {
            is ApiError.Transport,
            is ApiError.Server,
            -> Failure.Transient

            else -> Failure.Rejected
        }
    }

    private fun saveFailure(error: Throwable): Failure {
        val apiError = (error as? ApiException)?.error
        return when {
            apiError is ApiError.Transport || apiError is ApiError.Server -> Failure.Transient
            // Only a ClientRejection with HTTP 409 Conflict asks for a refresh, and other
            // rejections are final.
            apiError is ApiError.ClientRejection && apiError.statusCode == 409 -> Failure.ConflictRefreshRequired
            else -> Failure.Rejected
        }
    }

    private fun defaultDraft(): Draft =
        Draft(
            barMassKg = DEFAULT_BAR_MASS_KG,
            selectedDenominations = DEFAULT_PLATE_DENOMINATIONS.sortedDescending(),
            sensorSpacingM = DEFAULT_SENSOR_SPACING_M,
        )

    // Plates whose denomination maps to null are dropped and duplicates collapse, so the draft can
    // list fewer denominations than the profile has plates.
    private fun draftFrom(value: EquipmentProfileRead): Draft =
        Draft(
            barMassKg = value.barMassKg,
            selectedDenominations =
                value.plates
                    .mapNotNull { canonicalOfferedDenomination(it.denominationKg) }
                    .distinct()
                    .sortedDescending(),
            sensorSpacingM = value.sensorSpacingM,
        )

    private sealed interface SaveKind {
        data object Equipment : SaveKind

        data object Spacing : SaveKind
    }

    private sealed interface OperationRequest {
        val scope: Scope
        val epoch: Long
        val operationEpoch: Long
    }

    private data class LoadRequest(
        override val scope: Scope,
        val boundary: EquipmentBoundary,
        override val epoch: Long,
        override val operationEpoch: Long,
    ) : OperationRequest

    private data class SaveRequest(
        override val scope: Scope,
        val boundary: EquipmentBoundary,
        override val epoch: Long,
        override val operationEpoch: Long,
        val payload: EquipmentProfilePut,
        val draft: Draft,
    ) : OperationRequest
}

internal fun EquipmentProfilePut.withIdempotencyKey(value: String): EquipmentProfilePut = copy(
    idempotencyKey = value,
)

/**
 * Ignores the idempotency key and compares decimals with sameNumericValue. Plates are compared
 * pairwise in order, so the same plates in another order count as different content.
 */
internal fun EquipmentProfilePut.sameWireContent(other: EquipmentProfilePut): Boolean =
    barMassKg.sameNumericValue(other.barMassKg) &&
        sensorSpacingM.sameNumericValue(other.sensorSpacingM) &&
        expectedRevision == other.expectedRevision &&
        plates.size == other.plates.size &&
        plates.zip(other.plates).all { (left, right) ->
            left.denominationKg.sameNumericValue(right.denominationKg) && left.pairCount == right.pairCount
        }
