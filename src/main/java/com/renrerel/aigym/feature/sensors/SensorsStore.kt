/*
 * Holds sensor kit and binding state for one scope, publishes it as a StateFlow and drives the
 * remote boundary. Every network action starts with begin, which claims the single active Op and
 * marks the state pending and Loading. Results are committed through finish only while that Op is
 * still current and the scope is unchanged, so reset or configure silently drops late responses.
 * Mutations first wipe the verified-binding cache and, on a transport failure, keep the exact
 * request for a retry. Refresh rebuilds kits, selection and lease, then saves or clears the cache.
 * A 409 conflict sets refreshRequired, which blocks everything but refresh.
 */
package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.feature.home.context.SensorBindingRead
import com.renrerel.aigym.feature.home.context.SensorBindingResult
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Returns null unless the binding is Bound and the selected id names exactly one ACTIVE kit owned
 * by the account that carries the binding's left and right serials. Refresh treats that null as a
 * reason to clear the cache. A built record is passed through requireValidFor with the scope
 * before it is returned.
 */
internal fun SensorsBindingState.toVerifiedCacheRecord(
    scope: SensorsScope,
    kits: List<SensorKit>,
    selectedKitId: String?,
): VerifiedSensorBindingCacheRecord? {
    val binding = (this as? SensorsBindingState.Bound)?.value ?: return null
    val kit = selectedKitId
        ?.let { selected ->
            kits.singleOrNull {
                it.id == selected &&
                    it.status == SensorKitStatus.ACTIVE &&
                    it.ownerUserId == scope.accountId &&
                    it.leftSensorSerial == binding.leftSensorSerial &&
                    it.rightSensorSerial == binding.rightSensorSerial
            }
        }
        ?: return null
    return VerifiedSensorBindingCacheRecord(
        scope.accountId,
        scope.athleteId,
        selectedKitId,
        kit,
        binding,
    ).requireValidFor(scope)
}

class SensorsStore(
    private val api: SensorsBoundary,
    private val selections: SensorSelectionStorage,
    private val verifiedCache: VerifiedSensorBindingCache,
) : ScopeInvalidator {
    private val mutable = MutableStateFlow(SensorsUiState())
    val state: StateFlow<SensorsUiState> = mutable.asStateFlow()
    /**
     * The operation currently allowed to commit, or null when idle. It is compared by value with
     * the Op each call holds.
     */
    private var active: Op? = null

    /**
     * Incremented for each new Op and on reset, so a new Op never equals a stale one even when the
     * scope is the same.
     */
    private var sequence = 0L
    /**
     * At most one of these three is set at a time, because mutation clears all of them before
     * storing one. Each one pairs the request with the scope it was made in, so a retry resends
     * the same idempotency key only in that scope.
     */
    private var createRetry: Pair<SensorsScope, SensorBindingCreate>? = null
    private var swapRetry: Pair<SensorsScope, SensorBindingMutation>? = null
    private var replaceRetry: Pair<SensorsScope, SensorBindingReplace>? = null

    private data class Op(
        val id: Long,
        val scope: SensorsScope,
    )

    /**
     * The order create, swap, replace would only matter if several were set, and mutation keeps at
     * most one.
     */
    fun retryKind(): SensorsRetryKind? =
        when {
            createRetry != null -> SensorsRetryKind.CREATE
            swapRetry != null -> SensorsRetryKind.SWAP
            replaceRetry != null -> SensorsRetryKind.REPLACE
            else -> null
        }

    /**
     * The same scope is a no-op and keeps the state and any in-flight op. A new scope resets
     * everything and reloads the kit selection persisted for the account.
     */
    fun configure(scope: SensorsScope) {
        if (mutable.value.scope == scope) return
        reset()
        mutable.value =
            SensorsUiState(
                scope = scope,
                selectedKitId = selections.load(scope.accountId),
            )
    }

    /**
     * Shows the cached verified binding without any network call. It is refused while pending, for
     * another scope, or when a different kit is already selected. The kits list becomes just the
     * cached kit. No Op is claimed, so active is left untouched.
     */
    fun restoreVerifiedLease(scope: SensorsScope): Boolean {
        if (mutable.value.scope != scope || mutable.value.pending) return false
        val cached = verifiedCache.load(scope) ?: return false
        val selected = mutable.value.selectedKitId
        if (selected != null && selected != cached.selectedKitId) return false
        val binding = SensorsBindingState.Bound(cached.binding)
        selections.save(scope.accountId, cached.selectedKitId)
        mutable.value = mutable.value.copy(
            kits = listOf(cached.kit),
            selectedKitId = cached.selectedKitId,
            binding = binding,
            lease = BindingLease(cached.binding, cached.kit),
            provenance = SensorBindingProvenance.OFFLINE_CACHED,
            error = null,
            refreshRequired = false,
        )
        return true
    }

    fun invalidate() = reset()

    /**
     * Both entry points drop all state, retries and any in-flight op. The generation argument is
     * not used.
     */
    override fun invalidateForSessionGeneration(generation: Long) = reset()

    /**
     * Clears only the visible error; the binding's Error state and refreshRequired stay.
     */
    fun dismiss() {
        mutable.value = mutable.value.copy(error = null)
    }

    /**
     * Accepts only an ACTIVE kit owned by the account from the loaded list, and is rejected while
     * pending or for another scope. The lease is recomputed and exists only if this kit is the
     * bound one.
     */
    fun selectKit(expected: SensorsScope, id: String): Boolean {
        val current = mutable.value
        val scope = current.scope ?: return false
        if (scope != expected || current.pending) return false
        val kit = current.kits.singleOrNull {
            it.id == id &&
                it.status == SensorKitStatus.ACTIVE &&
                it.ownerUserId == scope.accountId
        } ?: return false
        selections.save(scope.accountId, kit.id)
        mutable.value = current.copy(
            selectedKitId = id,
            lease = lease(current.binding, current.kits, id),
        )
        return true
    }

    /**
     * Allowed while refreshRequired is set or a retry is pending, because begin receives
     * allowRefreshRequired. Refresh is therefore the only way out of a conflict.
     */
    suspend fun refresh(): Boolean {
        val op = begin(allowRefreshRequired = true) ?: return false
        var kits: List<SensorKit>? = null
        return try {
            // Keeps only the account's kits, sorts ACTIVE first (false sorts before true) and then
            // by code, and throws on any invalid kit.
            val roster = api
                .roster(op.scope.sessionGeneration)
                .filter { it.ownerUserId == op.scope.accountId }
                .sortedWith(
                    compareBy({ it.status != SensorKitStatus.ACTIVE }, SensorKit::code),
                )
                .onEach { it.requireValid() }
            // kits is set only after the roster arrives for a still-current op. This lets
            // restoreCached tell a failed roster call (null) from a roster that no longer matches.
            if (valid(op)) {
                val cached = verifiedCache.load(op.scope)
                // A cached record is dropped, even if the binding call later fails, when its kit
                // is missing, inactive, owned by someone else or has different serials in the new
                // roster, or when the current selection differs from it.
                if (cached != null && matchingKit(cached, roster, mutable.value.selectedKitId) == null) {
                    verifiedCache.clear(op.scope)
                }
                kits = roster
            }
            // validate throws on a malformed binding, which ends the refresh as INVALID_RESPONSE
            // and clears the cache.
            val binding = when (val result = api.binding(op.scope.athleteId, op.scope.sessionGeneration)) {
                SensorBindingResult.NotBound -> SensorsBindingState.NotBound
                is SensorBindingResult.Bound ->
                    SensorsBindingState.Bound(validate(result.binding))
            }
            // Keeps the current selection while it is still ACTIVE in the roster. Otherwise it
            // picks the first ACTIVE kit, which after sorting is the one with the lowest code.
            // With no ACTIVE kit at all, the selection becomes null.
            val selected = mutable.value.selectedKitId
                ?.takeIf { id ->
                    roster.any {
                        it.id == id && it.status == SensorKitStatus.ACTIVE
                    }
                }
                ?: roster.firstOrNull { it.status == SensorKitStatus.ACTIVE }?.id
            // This is null unless the binding is Bound and matches the selected kit. In that case
            // provenance stays null and the cache is cleared below.
            val verifiedCache = binding.toVerifiedCacheRecord(op.scope, roster, selected)
            // selections.save runs inside update, so the selection is persisted only when the op
            // is still valid.
            finish(op) {
                selections.save(op.scope.accountId, selected)
                it.copy(
                    kits = roster,
                    selectedKitId = selected,
                    binding = binding,
                    lease = lease(binding, roster, selected),
                    provenance = verifiedCache?.let { SensorBindingProvenance.SERVER_VERIFIED },
                    pending = false,
                    error = null,
                    refreshRequired = false,
                )
            }.also { applied ->
                if (applied) {
                    // Only a committed refresh drops pending retries and writes or clears the
                    // cache here.
                    clearRetries()
                    if (verifiedCache == null) {
                        this.verifiedCache.clear(op.scope)
                    } else {
                        this.verifiedCache.save(op.scope, verifiedCache)
                    }
                }
            }
        } catch (cancellation: CancellationException) {
            cancel(op)
            throw cancellation
        } catch (error: Throwable) {
            // On transport failures fall back to the last verified binding if it still matches.
            if (error.transport && restoreCached(op, kits)) return true
            // A non-transport failure, such as a 409 or a malformed response, discards the cached
            // binding for a still-current op. A transport failure keeps it for a later restore.
            if (!error.transport && valid(op)) verifiedCache.clear(op.scope)
            // The caller still receives the exception, while the state shows the mapped error.
            fail(op, error)
            throw error
        }
    }

    /**
     * Each new mutation gets a fresh random idempotency key. begin rejects it while a retry is
     * pending, so the user must retry or refresh first.
     */
    suspend fun create(expected: SensorsScope, intent: CreateBindingIntent): Boolean {
        val op = begin(expected) ?: return false
        val request = SensorBindingCreate(
            activationCode = intent.activationCode,
            code = intent.code,
            label = intent.label,
            leftSensorSerial = intent.leftSerial,
            rightSensorSerial = intent.rightSerial,
            idempotencyKey = UUID.randomUUID().toString(),
        )
        return mutation(
            op,
            { api.create(op.scope.athleteId, request, op.scope.sessionGeneration) },
            { createRetry = op.scope to request },
        )
    }

    /**
     * Resends the stored request unchanged, idempotency key included, and only in the scope where
     * it was first made.
     */
    suspend fun retryCreate(): Boolean {
        val retry = createRetry ?: return false
        val op = begin(expected = retry.first, allowExactRetry = true) ?: return false
        return mutation(
            op,
            { api.create(op.scope.athleteId, retry.second, op.scope.sessionGeneration) },
            { createRetry = retry },
        )
    }

    suspend fun swap(expected: SensorsScope): Boolean {
        // The binding must be read before begin replaces it with Loading. Its revision becomes
        // expectedRevision.
        val binding = (mutable.value.binding as? SensorsBindingState.Bound)
            ?.value
            ?: return false
        val op = begin(expected) ?: return false
        val mutation = SensorBindingMutation(
            expectedRevision = binding.revision,
            idempotencyKey = UUID.randomUUID().toString(),
        )
        return mutation(
            op,
            { api.swap(op.scope.athleteId, mutation, op.scope.sessionGeneration) },
            { swapRetry = op.scope to mutation },
        )
    }

    /**
     * Exact resend of the stored swap request, as in retryCreate.
     */
    suspend fun retrySwap(): Boolean {
        val retry = swapRetry ?: return false
        val op = begin(expected = retry.first, allowExactRetry = true) ?: return false
        return mutation(
            op,
            { api.swap(op.scope.athleteId, retry.second, op.scope.sessionGeneration) },
            { swapRetry = retry },
        )
    }

    suspend fun replace(expected: SensorsScope, intent: ReplaceBindingIntent): Boolean {
        // Read before begin sets Loading, since after that this cast would fail and the call would
        // return false.
        val binding = (mutable.value.binding as? SensorsBindingState.Bound)
            ?.value
            ?: return false
        val op = begin(expected) ?: return false
        val request = SensorBindingReplace(
            expectedRevision = binding.revision,
            idempotencyKey = UUID.randomUUID().toString(),
            side = intent.side,
            sensorSerial = intent.sensorSerial,
        )
        return mutation(
            op,
            { api.replace(op.scope.athleteId, request, op.scope.sessionGeneration) },
            { replaceRetry = op.scope to request },
        )
    }

    /**
     * Exact resend of the stored replace request, as in retryCreate.
     */
    suspend fun retryReplace(): Boolean {
        val retry = replaceRetry ?: return false
        val op = begin(expected = retry.first, allowExactRetry = true) ?: return false
        return mutation(
            op,
            { api.replace(op.scope.athleteId, retry.second, op.scope.sessionGeneration) },
            { replaceRetry = retry },
        )
    }

    /**
     * The verified cache is cleared and checked empty before the call, so no stale offline lease
     * can be restored while the binding may be changing. If the clear fails, check throws and the
     * op ends as INVALID_RESPONSE.
     */
    private suspend fun mutation(
        op: Op,
        call: suspend () -> SensorBindingRead,
        retry: () -> Unit,
    ): Boolean {
        if (!valid(op)) return false
        return try {
            verifiedCache.clear(op.scope)
            check(verifiedCache.load(op.scope) == null) {
                "Cannot invalidate verified sensor binding"
            }
            // Success stores the new binding with no lease or provenance, so captureEligible stays
            // false until a refresh verifies it again.
            val binding = validate(call())
            finish(op) {
                clearRetries()
                it.copy(
                    binding = SensorsBindingState.Bound(binding),
                    lease = null,
                    provenance = null,
                    pending = false,
                    error = null,
                )
            }
        } catch (cancellation: CancellationException) {
            // An interrupted mutation loses its retry and cannot be resent.
            if (valid(op)) {
                clearRetries()
            }
            cancel(op)
            throw cancellation
        } catch (error: Throwable) {
            // Only a transport failure keeps the request for an exact retry; other errors clear
            // all retries. Nothing changes if the op was already superseded.
            if (valid(op)) {
                if (error.transport) {
                    clearRetries()
                    retry()
                } else {
                    clearRetries()
                }
            }
            fail(op, error)
            throw error
        }
    }

    /**
     * Returns null when there is no scope, the scope differs from expected, an op is active or
     * pending, refreshRequired is set (except for refresh), or a retry is pending (except for
     * exact retries and refresh). For example, after a transport failure on create, a new swap
     * gets null, while retryCreate and refresh proceed.
     */
    private fun begin(
        expected: SensorsScope? = null,
        allowRefreshRequired: Boolean = false,
        allowExactRetry: Boolean = false,
    ): Op? {
        val scope = mutable.value.scope ?: return null
        if (expected != null && scope != expected) return null
        if (active != null || mutable.value.pending) return null
        if (!allowRefreshRequired && mutable.value.refreshRequired) return null
        if (!allowExactRetry && !allowRefreshRequired && hasRetry()) return null
        val op = Op(++sequence, scope)
        active = op
        // Entering an op hides the lease and provenance, so capture is ineligible while pending.
        mutable.value = mutable.value.copy(
            binding = SensorsBindingState.Loading,
            lease = null,
            provenance = null,
            pending = true,
            error = null,
        )
        return op
    }

    /**
     * Requires both the same op and the same scope. reset sets active to null and configure
     * changes the scope, and either one invalidates older ops.
     */
    private fun valid(op: Op) =
        active == op && mutable.value.scope == op.scope

    /**
     * Validity is checked before and after update runs. State is committed and active released
     * only if both checks pass, and the Boolean tells callers whether anything was applied.
     */
    private fun finish(
        op: Op,
        update: (SensorsUiState) -> SensorsUiState,
    ): Boolean {
        if (!valid(op)) return false
        val updated = update(mutable.value)
        if (!valid(op)) return false
        mutable.value = updated
        active = null
        return true
    }

    /**
     * Only the current op is marked SCOPE_CHANGED; refreshRequired is left as it was.
     */
    private fun cancel(op: Op) {
        if (!valid(op)) return
        mutable.value = mutable.value.copy(
            binding = SensorsBindingState.Error(SensorsError.SCOPE_CHANGED),
            lease = null,
            provenance = null,
            pending = false,
            error = SensorsError.SCOPE_CHANGED,
        )
        active = null
    }

    /**
     * A 409 client rejection maps to CONFLICT_REFRESH_REQUIRED and a transport ApiError to
     * TRANSPORT. Anything else, including failed require, check or parse calls, maps to
     * INVALID_RESPONSE. refreshRequired only turns on here; a committed refresh or cache restore
     * turns it off.
     */
    private fun fail(
        op: Op,
        error: Throwable,
    ) {
        if (!valid(op)) return
        val sensorError = when {
            error.conflict -> SensorsError.CONFLICT_REFRESH_REQUIRED
            error.transport -> SensorsError.TRANSPORT
            else -> SensorsError.INVALID_RESPONSE
        }
        mutable.value = mutable.value.copy(
            binding = SensorsBindingState.Error(sensorError),
            lease = null,
            provenance = null,
            pending = false,
            error = sensorError,
            refreshRequired = mutable.value.refreshRequired || error.conflict,
        )
        active = null
    }

    /**
     * Bumping sequence and clearing active make every in-flight op invalid, so its late result,
     * failure or cancellation is ignored.
     */
    private fun reset() {
        sequence += 1
        active = null
        clearRetries()
        mutable.value = SensorsUiState()
    }

    private fun clearRetries() {
        createRetry = null
        swapRetry = null
        replaceRetry = null
    }

    private fun hasRetry() =
        createRetry != null || swapRetry != null || replaceRetry != null

    /**
     * A lease needs a Bound binding whose kit id equals the selected id, and exactly one ACTIVE
     * kit with that id and the same left and right serials.
     */
    private fun lease(
        binding: SensorsBindingState,
        kits: List<SensorKit>,
        selected: String?,
    ): BindingLease? {
        val bound = (binding as? SensorsBindingState.Bound)?.value ?: return null
        if (selected != bound.sensorKitId) return null
        val kit = kits.singleOrNull {
            it.id == bound.sensorKitId &&
                it.status == SensorKitStatus.ACTIVE &&
                it.leftSensorSerial == bound.leftSensorSerial &&
                it.rightSensorSerial == bound.rightSensorSerial
        } ?: return null
        return BindingLease(bound, kit)
    }

    /**
     * True only for an ApiException that carries ApiError.Transport.
     */
    private val Throwable.transport: Boolean
        get() = (this as? ApiException)?.error is ApiError.Transport

    private val Throwable.conflict: Boolean
        get() = (this as? ApiException)?.error.conflict

    /**
     * sensorKitId must be a canonical UUID string. Because UUID.toString is lowercase, an
     * upper-case id parses but fails the equality. Every failure here throws and ends as
     * INVALID_RESPONSE.
     */
    private fun validate(binding: SensorBindingRead): SensorBindingRead {
        require(
            binding.sensorKitId == UUID.fromString(binding.sensorKitId).toString(),
        )
        require(
            binding.revision >= 1 &&
                binding.leftSensorSerial.isNotBlank() &&
                binding.rightSensorSerial.isNotBlank(),
        )
        // Parsed only to check that verifiedAt is an ISO offset date-time; the value is discarded.
        OffsetDateTime.parse(binding.verifiedAt)
        return binding
    }

    /**
     * Only a ClientRejection with status 409 counts as a conflict.
     */
    private val ApiError?.conflict: Boolean
        get() = this is ApiError.ClientRejection && statusCode == 409

    /**
     * Returns the roster kit that still matches the cached kit by id, owner, ACTIVE status and
     * both serials, or null. A current selection other than the cached one also gives null.
     */
    private fun matchingKit(
        cached: VerifiedSensorBindingCacheRecord,
        roster: List<SensorKit>,
        selected: String?,
    ): SensorKit? {
        if (selected != null && selected != cached.selectedKitId) return null
        return roster.singleOrNull { it.id == cached.kit.id }?.takeIf { kit ->
            kit.ownerUserId == cached.kit.ownerUserId &&
                kit.status == SensorKitStatus.ACTIVE &&
                kit.leftSensorSerial == cached.kit.leftSensorSerial &&
                kit.rightSensorSerial == cached.kit.rightSensorSerial
        }
    }

    /**
     * With roster null, because the roster call itself failed, the cached kit is used as stored.
     * With a roster, the cached kit must still match it or nothing is restored. Success commits
     * OFFLINE_CACHED provenance, clears refreshRequired and ends the op through finish.
     */
    private fun restoreCached(op: Op, roster: List<SensorKit>?): Boolean {
        if (!valid(op)) return false
        val cached = verifiedCache.load(op.scope) ?: return false
        val selected = mutable.value.selectedKitId
        if (selected != null && selected != cached.selectedKitId) return false
        val kit = roster?.let { matchingKit(cached, it, mutable.value.selectedKitId) }
            ?: if (roster == null) cached.kit else return false
        val binding = SensorsBindingState.Bound(cached.binding)
        return finish(op) {
            selections.save(op.scope.accountId, cached.selectedKitId)
            it.copy(
                kits = roster ?: listOf(kit),
                selectedKitId = cached.selectedKitId,
                binding = binding,
                lease = BindingLease(cached.binding, kit),
                provenance = SensorBindingProvenance.OFFLINE_CACHED,
                pending = false,
                error = null,
                refreshRequired = false,
            )
        }
    }
}
