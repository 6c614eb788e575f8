/*
 * Holds one user profile and an editable text draft for a single account scope, and publishes both
 * as state flows. configure binds a scope and builds its boundary, load fetches the snapshot and
 * seeds the draft from it, updateDraft stores edits, save validates the draft into a set of
 * changes and sends them, and retry repeats whichever remote call last failed. Every field is
 * guarded by one lock, but boundary calls run outside it, so each operation captures the epoch
 * counters in a Request and applies its result only while isCurrent still matches. load and save
 * do nothing until configure has set a scope.
 */
package com.renrerel.aigym.feature.settings.profile

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * boundaryForScope is called once for each scope change in configure, and its result is kept until
 * the next change or invalidation.
 */
class ProfileStore(
    private val boundaryForScope: (Scope) -> ProfileBoundary,
) : ScopeInvalidator {
    /**
     * Guards every private var and every write to the two flows, so a check and the state change
     * that follows it happen as one step.
     */
    private val lock = Any()
    private val mutableState = MutableStateFlow<State>(State.Idle)
    private val mutableDraft = MutableStateFlow(Draft())
    private var scope: Scope? = null
    private var boundary: ProfileBoundary? = null
    private var profile: ProfileSnapshot? = null
    /**
     * epoch changes only when the scope is replaced or cleared; operationEpoch also changes on
     * each started load or save. Example: a load starts at operationEpoch 3, then a save starts at
     * 4; when the load returns, 4 != 3 and its result is dropped.
     */
    private var epoch = 0L
    private var operationEpoch = 0L
    /**
     * Remembers which remote call failed so retry can repeat it; validation failures leave it
     * null.
     */
    private var failedOperation: Operation? = null
    /**
     * The draft present when the server rejected a save, used to block resending that same draft
     * until it is edited.
     */
    private var rejectedSaveDraft: Draft? = null

    val state: StateFlow<State> = mutableState.asStateFlow()
    val draft: StateFlow<Draft> = mutableDraft.asStateFlow()

    val profileSnapshot: ProfileSnapshot?
        get() = synchronized(lock) { profile }

    fun configure(
        accountId: String,
        sessionGeneration: Long,
        isDemo: Boolean,
    ) {
        val requested = Scope(accountId, sessionGeneration, isDemo)
        synchronized(lock) {
            // Scope is a data class, so equal account, generation and demo flag keep the loaded
            // profile and draft; any differing field resets them.
            if (scope == requested) return
            // Bumping both counters makes every load or save still in flight for the old scope
            // stale.
            epoch += 1
            operationEpoch += 1
            scope = requested
            boundary = boundaryForScope(requested)
            resetLocked()
        }
    }

    override fun invalidateForSessionGeneration(generation: Long) {
        synchronized(lock) {
            epoch += 1
            operationEpoch += 1
            scope = null
            boundary = null
            resetLocked()
        }
    }

    fun updateDraft(value: Draft) {
        // The state is not checked here, so edits made while Saving are kept.
        synchronized(lock) { mutableDraft.value = value }
    }

    fun discardDraft() {
        synchronized(lock) {
            // Discarding is refused during a save, and with no loaded profile there is nothing to
            // restore.
            if (mutableState.value == State.Saving) return
            val snapshot = profile ?: return
            mutableDraft.value = draftFrom(snapshot)
            failedOperation = null
            rejectedSaveDraft = null
            mutableState.value = State.Ready
        }
    }

    /**
     * Compares meaning rather than text: with a stored height of 180.0, the drafts " 180 " and
     * "180,0" are both clean, while unparsable text always counts as dirty.
     */
    fun isDirty(): Boolean = synchronized(lock) {
        val snapshot = profile ?: return@synchronized false
        mutableDraft.value.semanticChanges(snapshot).isDirty
    }

    val canAttemptSave: Boolean
        get() = synchronized(lock) {
            // After a Rejected save, this stays false until the draft differs from the rejected
            // one; an Unavailable failure leaves rejectedSaveDraft null, so the same draft may be
            // sent again.
            profile != null &&
                mutableState.value !is State.Loading &&
                mutableState.value !is State.Saving &&
                isDirty() &&
                (
                    mutableState.value !is State.Failed ||
                        rejectedSaveDraft != mutableDraft.value
                    )
        }

    suspend fun load() {
        // Scope and boundary are captured under the lock so the network call below can run without
        // holding it.
        val request = synchronized(lock) {
            val activeScope = scope ?: return
            val activeBoundary = boundary ?: return
            operationEpoch += 1
            Request(activeScope, activeBoundary, epoch, operationEpoch).also {
                mutableState.value = State.Loading
                failedOperation = null
            }
        }
        try {
            // Uses the captured boundary and generation, since configure may replace the fields
            // while this suspends.
            val loaded = request.boundary.load(request.scope.sessionGeneration)
            synchronized(lock) {
                // A stale result is ignored, leaving whatever state the newer operation or reset
                // set.
                if (!isCurrent(request)) return
                profile = loaded
                mutableDraft.value = draftFrom(loaded)
                failedOperation = null
                rejectedSaveDraft = null
                mutableState.value = State.Ready
            }
        } catch (error: CancellationException) {
            synchronized(lock) {
                if (isCurrent(request)) {
                    // Cancellation must not leave the state stuck in Loading, and rethrowing keeps
                    // the coroutine's cancellation propagating.
                    mutableState.value = if (profile == null) State.Idle else State.Ready
                }
            }
            throw error
        } catch (error: Exception) {
            synchronized(lock) {
                if (!isCurrent(request)) return
                failedOperation = Operation.Load
                mutableState.value = State.Failed(Failure.Remote(Operation.Load, error.remoteFailure()))
            }
        }
    }

    suspend fun save() {
        val request = synchronized(lock) {
            if (
                mutableState.value is State.Loading ||
                mutableState.value is State.Saving
            ) return
            val snapshot = profile ?: return
            // Resending a draft the server already rejected is skipped.
            if (mutableState.value is State.Failed && rejectedSaveDraft == mutableDraft.value) return
            // Fields are checked in the order name, height, weight, and the first invalid one
            // becomes the failure.
            when (val plan = mutableDraft.value.changes(snapshot)) {
                is Prepared.Invalid -> {
                    mutableState.value = State.Failed(plan.failure)
                    // Validation failures clear failedOperation, so retry does nothing until the
                    // draft is fixed.
                    failedOperation = null
                    return
                }
                Prepared.NoChanges -> {
                    // An existing Failed state is kept when nothing changed; otherwise the draft
                    // is rebuilt from the snapshot.
                    if (mutableState.value !is State.Failed) {
                        mutableDraft.value = draftFrom(snapshot)
                        mutableState.value = State.Ready
                    }
                    return
                }
                is Prepared.Changes -> {
                    val activeScope = scope ?: return
                    val activeBoundary = boundary ?: return
                    operationEpoch += 1
                    Request(activeScope, activeBoundary, epoch, operationEpoch).also {
                        mutableState.value = State.Saving
                        failedOperation = null
                        rejectedSaveDraft = null
                    } to plan.value
                }
            }
        }
        val (saveRequest, changes) = request
        try {
            val saved = saveRequest.boundary.save(changes, saveRequest.scope.sessionGeneration)
            synchronized(lock) {
                if (!isCurrent(saveRequest)) return
                profile = saved
                mutableDraft.value = draftFrom(saved)
                failedOperation = null
                rejectedSaveDraft = null
                mutableState.value = State.Ready
            }
        } catch (error: CancellationException) {
            // A save starts only with a loaded profile, so cancelling returns to Ready.
            synchronized(lock) { if (isCurrent(saveRequest)) mutableState.value = State.Ready }
            throw error
        } catch (error: Exception) {
            synchronized(lock) {
                if (!isCurrent(saveRequest)) return
                val remote = error.remoteFailure()
                failedOperation = Operation.Save
                // Only a Rejected failure records the draft; an Unavailable one leaves saving the
                // same draft allowed.
                if (remote == RemoteFailure.Rejected) rejectedSaveDraft = mutableDraft.value
                mutableState.value = State.Failed(Failure.Remote(Operation.Save, remote))
            }
        }
    }

    suspend fun retry() {
        // failedOperation is read under the lock, but load and save are called outside it and
        // re-check the state themselves.
        when (synchronized(lock) { failedOperation }) {
            Operation.Load -> load()
            Operation.Save -> save()
            null -> Unit
        }
    }

    /**
     * Callers must already hold the lock.
     */
    private fun resetLocked() {
        profile = null
        failedOperation = null
        rejectedSaveDraft = null
        mutableDraft.value = Draft()
        mutableState.value = State.Idle
    }

    // A result only applies if no reconfiguration or newer operation happened since the request started.
    private fun isCurrent(request: Request): Boolean =
        scope == request.scope &&
            epoch == request.epoch &&
            operationEpoch == request.operationEpoch

    /**
     * Each casted field is a Value because every Invalid returned early; a null field means that
     * field is unchanged.
     */
    private fun Draft.changes(current: ProfileSnapshot): Prepared {
        val fullName = fullName.changedName(current.fullName)
        if (fullName is FieldChange.Invalid) return Prepared.Invalid(fullName.failure)
        val heightCm = heightCm.changedNumber(current.heightCm, Field.HeightCm)
        if (heightCm is FieldChange.Invalid) return Prepared.Invalid(heightCm.failure)
        val weightKg = weightKg.changedNumber(current.weightKg, Field.WeightKg)
        if (weightKg is FieldChange.Invalid) return Prepared.Invalid(weightKg.failure)

        val changes = ProfileChanges(
            (fullName as FieldChange.Value).value,
            (heightCm as FieldChange.Value).value,
            (weightKg as FieldChange.Value).value,
        )
        return if (changes.fullName == null && changes.heightCm == null && changes.weightKg == null) {
            Prepared.NoChanges
        } else {
            Prepared.Changes(changes)
        }
    }

    private sealed interface FieldChange<out T> {
        data class Value<T>(val value: T) : FieldChange<T>
        data class Invalid(val failure: Failure) : FieldChange<Nothing>
    }

    /**
     * Blanking an existing name is refused; blank with no stored name, or text equal after
     * trimming, yields null. Example: stored "Ann" and draft " Ann " give null.
     */
    private fun String.changedName(original: String?): FieldChange<String?> {
        val sanitized = trim()
        return when {
            sanitized.isEmpty() && original != null ->
                FieldChange.Invalid(Failure.ClearingUnsupported(Field.FullName))
            sanitized.isEmpty() || sanitized == original -> FieldChange.Value(null)
            else -> FieldChange.Value(sanitized)
        }
    }

    /**
     * A comma is accepted as the decimal point, so "72,5" becomes 72.5; "NaN" and "Infinity" parse
     * but fail isFinite, and a value equal to the stored one becomes null.
     */
    private fun String.changedNumber(original: Double?, field: Field): FieldChange<Double?> {
        val sanitized = trim()
        if (sanitized.isEmpty()) {
            return if (original == null) {
                FieldChange.Value(null)
            } else {
                FieldChange.Invalid(Failure.ClearingUnsupported(field))
            }
        }
        val parsed = sanitized.replace(',', '.').toDoubleOrNull()
        if (parsed == null || !parsed.isFinite()) {
            return FieldChange.Invalid(Failure.InvalidNumber(field))
        }
        return FieldChange.Value(parsed.takeIf { it != original })
    }

    /**
     * Mirrors changes but yields booleans, so invalid text still counts as a change and makes the
     * draft dirty even though save would reject it.
     */
    private fun Draft.semanticChanges(current: ProfileSnapshot): Semantic {
        val name = fullName.trim().let { trimmed ->
            (trimmed.isEmpty() && current.fullName != null) ||
                (trimmed.isNotEmpty() && trimmed != current.fullName)
        }
        return Semantic(
            name = name,
            height = heightCm.numericDifferent(current.heightCm),
            weight = weightKg.numericDifferent(current.weightKg),
        )
    }

    private fun String.numericDifferent(original: Double?): Boolean {
        val sanitized = trim()
        if (sanitized.isEmpty()) return original != null
        val parsed = sanitized.replace(',', '.').toDoubleOrNull()
        return parsed == null || !parsed.isFinite() || parsed != original
    }

    /**
     * Transport and Server errors map to Unavailable; anything else, including exceptions that are
     * not ApiException, maps to Rejected.
     */
    private fun Throwable.remoteFailure(): RemoteFailure =
        when ((this as? ApiException)?.error) {
            is ApiError.Transport,
            is ApiError.Server,
            -> RemoteFailure.Unavailable
            else -> RemoteFailure.Rejected
        }

    private sealed interface Prepared {
        data class Changes(val value: ProfileChanges) : Prepared
        data object NoChanges : Prepared
        data class Invalid(val failure: Failure) : Prepared
    }

    private data class Semantic(
        val name: Boolean,
        val height: Boolean,
        val weight: Boolean,
    ) {
        val isDirty: Boolean get() = name || height || weight
    }

    data class Scope(
        val accountId: String,
        val sessionGeneration: Long,
        val isDemo: Boolean,
    )

    enum class Field { FullName, HeightCm, WeightKg }

    enum class Operation { Load, Save }

    enum class RemoteFailure { Unavailable, Rejected }

    sealed interface Failure {
        data class Remote(
            val operation: Operation,
            val reason: RemoteFailure,
        ) : Failure

        data class ClearingUnsupported(val field: Field) : Failure

        data class InvalidNumber(val field: Field) : Failure
    }

    /**
     * Raw text as typed by the user; numbers stay strings until save parses them.
     */
    data class Draft(
        val fullName: String = "",
        val heightCm: String = "",
        val weightKg: String = "",
    )

    sealed interface State {
        data object Idle : State
        data object Loading : State
        data object Ready : State
        data object Saving : State
        data class Failed(val failure: Failure) : State
    }

    /**
     * Captures the scope, boundary and both counters at start, so isCurrent can tell whether
     * anything changed while the call suspended.
     */
    private data class Request(
        val scope: Scope,
        val boundary: ProfileBoundary,
        val epoch: Long,
        val operationEpoch: Long,
    )
}
