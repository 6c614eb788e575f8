/*
 * Manages the weight to be prescribed for one program target, chosen from a recommendation or
 * entered by hand, and writes a manual load override. Callers first bind a scope and target with
 * configure, then call load, edit the Ready model, and call confirmOverride. Those calls move
 * state through Loading, Ready, Applying, Applied and Failed. Every async step captures a Ticket
 * under the lock and may publish only if no configure, invalidate or newer operation happened
 * meanwhile. Failed states keep the intent, the retained model and, for overrides, the exact
 * request sent, so retry can resend it under the same idempotency key.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.feature.settings.equipment.DEFAULT_BAR_MASS_KG
import com.renrerel.aigym.feature.settings.equipment.EquipmentBoundary
import com.renrerel.aigym.feature.settings.equipment.EquipmentLoadResult
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The three factories are called once per operation with the scope it started under. The
 * idempotency key supplier is called only when a new override request is built, not when a failed
 * one is resent.
 */
class ProgramWeightStore(
    private val realBoundaryFactory: (ProgramScope) -> ProgramBoundary,
    private val demoBoundaryFactory: (ProgramScope) -> ProgramBoundary,
    private val equipmentBoundaryFactory: (ProgramScope) -> EquipmentBoundary,
    private val newIdempotencyKey: () -> String = { UUID.randomUUID().toString() },
) : ScopeInvalidator {
    // Snapshot of the scope, target and counters an async operation started under;
    // its results are dropped once the store has moved on.
    private data class Ticket(
        val scope: ProgramScope,
        val target: ProgramWeightTarget,
        val epoch: Long,
        val operation: Long,
        val boundary: ProgramBoundary,
        val retained: ProgramWeightModel?,
        val intent: ProgramWeightIntent,
        val equipment: EquipmentBoundary,
    )

    // Guards scope, target, epoch, operation and writes to mutableState, so checks and transitions
    // happen atomically together.
    private val lock = Any()
    private var scope: ProgramScope? = null
    private var target: ProgramWeightTarget? = null
    // epoch changes only on configure and invalidate. operation also increases each time an async
    // operation starts, which makes any older in-flight ticket stale.
    private var epoch = 0L
    private var operation = 0L
    private val mutableState =
        MutableStateFlow<ProgramWeightState>(ProgramWeightState.Unconfigured)

    val state: StateFlow<ProgramWeightState> = mutableState.asStateFlow()

    // The one-slot extra buffer lets tryEmit succeed without suspending while a collector is slow.
    // Events are not replayed to later subscribers.
    private val mutableEvents = MutableSharedFlow<ProgramWeightEvent>(extraBufferCapacity = 1)

    val events: SharedFlow<ProgramWeightEvent> = mutableEvents.asSharedFlow()

    // Binding the same scope and target again does nothing and keeps the current state. Any change
    // resets to Unconfigured and drops results still in flight.
    fun configure(nextScope: ProgramScope, nextTarget: ProgramWeightTarget) {
        synchronized(lock) {
            if (scope == nextScope && target == nextTarget) return
            scope = nextScope;
            target = nextTarget
            epoch += 1; operation += 1
            mutableState.value = ProgramWeightState.Unconfigured
        }
    }

    // Clears the binding, so every later load, edit or override is rejected until configure is
    // called again. Pending results are discarded through the bumped counters.
    fun invalidate() {
        synchronized(lock) {
            scope = null;
            target = null
            epoch += 1; operation += 1
            mutableState.value = ProgramWeightState.Unconfigured
        }
    }

    // The generation value is ignored. Any session generation change clears the store.
    override fun invalidateForSessionGeneration(generation: Long) = invalidate()

    // Returns true only when the fetched model was published as Ready. It returns false when the
    // request does not match the bound scope and target, when another load or apply is running, or
    // when the result failed or went stale.
    suspend fun load(
        expected: ProgramScope,
        expectedTarget: ProgramWeightTarget,
    ): Boolean {
        val ticket = synchronized(lock) {
            val current = mutableState.value
            if (
                scope != expected ||
                target != expectedTarget ||
                current is ProgramWeightState.Loading ||
                current is ProgramWeightState.Applying
            ) return false
            // The previous model is carried through Loading so the UI can keep showing it, and so
            // a user's manual mode and draft survive the reload in model().
            val retained = previousModelLocked()
            // When reloading from a Failed state for this target, the failed intent is kept. A
            // failed override therefore stays an override (with its stored request) if this load
            // fails again.
            val retry = (current as? ProgramWeightState.Failed)?.takeIf {
                it.scope == expected && it.target == expectedTarget
            }
            // Starting this load supersedes any earlier ticket, so that ticket's publish or fail
            // will be ignored.
            operation += 1
            Ticket(
                expected,
                expectedTarget,
                epoch,
                operation,
                boundary(expected),
                retained,
                retry?.intent ?: ProgramWeightIntent.Load(expectedTarget),
                equipmentBoundaryFactory(expected),
            ).also {
                mutableState.value =
                    ProgramWeightState.Loading(expected, expectedTarget, retained)
            }
        }
        // Runs outside the lock, so other calls can change the binding while the network work is
        // suspended.
        return loadTicket(ticket)
    }

    // totalKg must match one recommendation option by numeric value. compareTo treats 100.0 and
    // 100.00 as equal, where equals would not.
    fun selectOption(
        expected: ProgramScope,
        expectedTarget: ProgramWeightTarget,
        totalKg: BigDecimal,
    ): Boolean = updateModel(expected, expectedTarget) { model ->
        val option = model.recommendation?.options
            ?.find { it.totalLoadKg.compareTo(totalKg) == 0 }
            ?: return@updateModel null
        // Choosing a recommendation clears any manual draft.
        model.copy(
            mode = ProgramWeightMode.RECOMMENDATION,
            selectedKg = totalKg,
            manualDraftKg = null,
        )
    }

    // The draft starts from the current selection, so switching to manual does not change the
    // chosen load.
    fun switchToManual(expected: ProgramScope, expectedTarget: ProgramWeightTarget): Boolean =
        updateModel(expected, expectedTarget) { model ->
            model.copy(
                mode = ProgramWeightMode.MANUAL,
                manualDraftKg = model.selectedKg,
            )
        }

    // Rejected unless already in manual mode. A non-null kg must satisfy 0 < kg <= 300, so 300.00
    // passes while 0 and 300.5 are refused. Null is accepted and clears the selection, which
    // confirmOverride then refuses.
    fun updateManualDraft(
        expected: ProgramScope,
        expectedTarget: ProgramWeightTarget,
        kg: BigDecimal?,
    ): Boolean = updateModel(expected, expectedTarget) { model ->
        if (
            model.mode != ProgramWeightMode.MANUAL ||
            kg != null && (kg.signum() <= 0 || kg > MAX_MANUAL_KG)
        ) {
            // Returning null makes updateModel report false and leave the state untouched.
            null
        } else {
            model.copy(
                selectedKg = kg,
                manualDraftKg = kg,
            )
        }
    }

    // Falls back to the prescription's assigned load when there is no recommendation or no single
    // recommended option. The mode stays manual, so the value is only prefilled as a draft.
    fun resetToRecommendation(
        expected: ProgramScope,
        expectedTarget: ProgramWeightTarget,
    ): Boolean = updateModel(expected, expectedTarget) { model ->
        val recommended = model.recommendation
            ?.let { selectedRecommendation(it) }
            ?: model.prescription.assignedLoadKg
        model.copy(
            mode = ProgramWeightMode.MANUAL,
            selectedKg = recommended,
            manualDraftKg = recommended,
        )
    }

    // Runs the whole manual flow in order: a fresh load (which must publish Ready), manual mode,
    // the draft, then the write. The first step that fails stops the chain with false.
    suspend fun applyLoad(
        expected: ProgramScope,
        expectedTarget: ProgramWeightTarget,
        kg: BigDecimal?,
    ): Boolean {
        if (!load(expected, expectedTarget)) return false
        // Both steps need the Ready state that load just published. A concurrent configure or
        // invalidate between them makes them fail.
        if (
            !switchToManual(expected, expectedTarget) ||
            !updateManualDraft(expected, expectedTarget, kg)
        ) return false
        return confirmOverride(expected, expectedTarget)
    }

    // Needs a Ready model for the bound target with a selection in (0, 300] kg. It marks the state
    // Applying and then performs the write outside the lock.
    suspend fun confirmOverride(
        expected: ProgramScope,
        expectedTarget: ProgramWeightTarget,
    ): Boolean {
        val ticket = synchronized(lock) {
            val ready = mutableState.value as? ProgramWeightState.Ready ?: return false
            if (
                scope != expected ||
                target != expectedTarget ||
                ready.scope != expected ||
                ready.target != expectedTarget
            ) return false
            val selected = ready.model.selectedKg ?: return false
            // The same bounds as updateManualDraft are checked again, because a recommendation
            // option can set selectedKg without passing that check.
            if (selected.signum() <= 0 || selected > MAX_MANUAL_KG) return false
            // The Override intent is built without a request. override() creates the request once
            // the current server revision is known.
            operation += 1
            Ticket(
                expected,
                expectedTarget,
                epoch,
                operation,
                boundary(expected),
                ready.model,
                ProgramWeightIntent.Override(expectedTarget),
                equipmentBoundaryFactory(expected),
            ).also {
                mutableState.value = ProgramWeightState.Applying(expected, expectedTarget, ready.model)
            }
        }
        return override(ticket)
    }

    // Only failures not marked refreshRequired may be retried. A load failure is retried by
    // loading again, and an override failure by resending the stored request.
    suspend fun retry(expected: ProgramScope, expectedTarget: ProgramWeightTarget): Boolean {
        val failed = synchronized(lock) {
            (mutableState.value as? ProgramWeightState.Failed)?.takeIf {
                scope == expected && target == expectedTarget &&
                    it.scope == expected && it.target == expectedTarget &&
                    !it.refreshRequired
            }
        } ?: return false
        return when (val intent = failed.intent) {
            is ProgramWeightIntent.Load -> load(expected, expectedTarget)
            is ProgramWeightIntent.Override -> {
                // Without a retained model there is no selection to write, so the retry is
                // refused.
                val retained = failed.retained ?: return false
                val ticket = synchronized(lock) {
                    // The lock was released after reading failed, so the state is checked again.
                    // Any intermediate change (a new load, configure, another retry) cancels this
                    // retry.
                    if (mutableState.value != failed || scope != expected || target != expectedTarget) {
                        return false
                    }
                    operation += 1
                    Ticket(
                        expected,
                        expectedTarget,
                        epoch,
                        operation,
                        boundary(expected),
                        retained,
                        intent,
                        equipmentBoundaryFactory(expected),
                    ).also {
                        mutableState.value =
                            ProgramWeightState.Applying(expected, expectedTarget, retained)
                    }
                }
                override(ticket)
            }
        }
    }

    // Same as load, and subject to the same rule against overlapping operations.
    suspend fun reloadAuthoritative(
        expected: ProgramScope,
        expectedTarget: ProgramWeightTarget,
    ): Boolean = load(expected, expectedTarget)

    // Reads the equipment, the session and then the recommendation, and publishes a Ready model.
    // Every exception path records Failed through the ticket, so a stale ticket changes nothing.
    private suspend fun loadTicket(ticket: Ticket): Boolean {
        return try {
            // Equipment is loaded first, so an equipment error stops the load before any session
            // request is made.
            val equipment = ticket.equipment.load(ticket.scope.athleteId, ticket.scope.generation)
            val read = ticket.boundary.session(
                ticket.scope.athleteId,
                ticket.scope.generation,
                ticket.target.sessionId,
            ).requireValid(ticket.target.sessionId)
            val prescription = read.activeTarget(ticket.target)
            // The recommendation is optional. Transport and server errors turn into a missing
            // recommendation (MANUAL_ONLY mode) instead of failing the load, while any other API
            // error still fails it.
            val recommendation = try {
                ticket.boundary.weightRecommendation(
                    ticket.scope.athleteId,
                    ticket.scope.generation,
                    ticket.target.sessionId,
                ).requireValid(ticket.target.sessionId)
            } catch (error: ApiException) {
                if (error.error is ApiError.Transport || error.error is ApiError.Server) null
                else throw error
            }
            // Without an equipment profile, the default bar mass is used and the model records
            // that equipment is not configured.
            val (barMassKg, equipmentConfigured) = when (equipment) {
                is EquipmentLoadResult.Profile -> equipment.value.barMassKg to true
                EquipmentLoadResult.Absent -> DEFAULT_BAR_MASS_KG to false
            }
            publish(
                ticket,
                ProgramWeightState.Ready(
                    ticket.scope,
                    ticket.target,
                    model(read, prescription, recommendation, ticket.retained, barMassKg, equipmentConfigured),
                ),
            )
        } catch (error: CancellationException) {
            // A cancelled load is marked retryable and rethrown, so cancellation still propagates
            // to the caller's coroutine.
            fail(ticket, ProgramFailure.RETRY, false); throw error
        } catch (error: ApiException) {
            // Rejected, invalid or undecodable responses require a refresh, so retry() refuses
            // them. Transport, server and unauthorized errors remain retryable.
            fail(ticket, error.failure(), refreshRequired =
                error.error is ApiError.ClientRejection ||
                    error.error is ApiError.InvalidResponse ||
                    error.error is ApiError.Decoding)
        } catch (_: IllegalArgumentException) {
            // Raised by the require checks in activeTarget and by an unknown recommendation state
            // in model().
            fail(ticket, ProgramFailure.INVALID_RESPONSE, refreshRequired = true)
        }
    }

    // Reads the session again before writing, so the override is checked against the current
    // revision and prescription.
    private suspend fun override(initial: Ticket): Boolean {
        val read = try {
            initial.boundary.session(
                initial.scope.athleteId,
                initial.scope.generation,
                initial.target.sessionId,
            ).requireValid(initial.target.sessionId)
        } catch (error: CancellationException) {
            fail(initial, ProgramFailure.RETRY, false); throw error
        } catch (error: ApiException) {
            return fail(initial, error.failure(), error.error is ApiError.ClientRejection)
        } catch (_: IllegalArgumentException) {
            return fail(initial, ProgramFailure.INVALID_RESPONSE, true)
        }
        val prescription = try {
            read.activeTarget(initial.target)
        } catch (_: IllegalArgumentException) {
            return fail(initial, ProgramFailure.REFRESH, true)
        }
        // Stops before a request or idempotency key is created if the ticket was superseded while
        // the session was read.
        if (!isCurrent(initial)) return false
        val selected = initial.retained?.selectedKg
            ?: return fail(initial, ProgramFailure.REFRESH, true)
        // Every path into override builds an Override intent, so this cast holds. request is
        // non-null only when a failed override is being resent.
        val existing = (initial.intent as ProgramWeightIntent.Override).request
        // A new request pins the revision just read and a fresh idempotency key. A resent request
        // keeps both, so the server can tell a repeat from a new change.
        val request = existing ?: SoloVbtPrescriptionLoadOverrideCreate(
            selected,
            read.revision,
            newIdempotencyKey(),
        )
        // If a resent request was built for revision 4 but the session now reads revision 5, it is
        // not sent, and the failure requires a refresh.
        if (request.expectedRevision != read.revision) {
            return fail(initial, ProgramFailure.REFRESH, true)
        }
        // From here on the request is stored in the ticket's intent, so any Failed state records
        // it for retry.
        val ticket = initial.copy(intent = ProgramWeightIntent.Override(initial.target, request))
        val overridden = try {
            ticket.boundary.overrideLoad(
                ticket.scope.athleteId,
                ticket.scope.generation,
                ticket.target.sessionId,
                prescription.prescriptionId,
                request,
            )
        } catch (error: CancellationException) {
            // Cancellation here may come after the server received the write, so the failure
            // requires a refresh and retry() will not resend it.
            fail(ticket, ProgramFailure.RETRY, true); throw error
        } catch (error: ApiException) {
            return fail(ticket, error.failure(), error.error is ApiError.ClientRejection)
        } catch (_: IllegalArgumentException) {
            return fail(ticket, ProgramFailure.INVALID_RESPONSE, true)
        }
        return try {
            val applied = overridden.requireValid(ticket.target.sessionId)
            val appliedPrescription = applied.activeTarget(ticket.target)
            // The applied session must not be older than the revision the request was based on.
            // Its assigned load must equal the requested load by value, or the result is treated
            // as an invalid response.
            require(applied.revision >= request.expectedRevision)
            require(appliedPrescription.assignedLoadKg.compareTo(request.actualLoadKg) == 0)
            val retained = ticket.retained!!
            // The retained model takes the server's session and prescription. A manual draft is
            // kept (set to the applied load) only when the user was in manual mode.
            val nextModel = retained.copy(
                execution = applied,
                prescription = appliedPrescription,
                selectedKg = appliedPrescription.assignedLoadKg,
                manualDraftKg = if (retained.mode == ProgramWeightMode.MANUAL) {
                    appliedPrescription.assignedLoadKg
                } else {
                    null
                },
            )
            // The Applied event is emitted with tryEmit only if the ticket is still current.
            // Subscribers that arrive later do not receive it.
            publish(
                ticket,
                ProgramWeightState.Applied(ticket.scope, ticket.target, nextModel, applied),
                ProgramWeightEvent.Applied(ticket.scope, applied),
            )
        } catch (error: CancellationException) {
            fail(ticket, ProgramFailure.RETRY, true); throw error
        } catch (error: ApiException) {
            fail(ticket, error.failure(), error.error is ApiError.ClientRejection)
        } catch (_: IllegalArgumentException) {
            fail(ticket, ProgramFailure.INVALID_RESPONSE, true)
        }
    }

    // Builds the Ready model. A usable recommendation is picked only when its state is READY,
    // exactly one option is marked recommended, and the user was not already in manual mode.
    private fun model(
        execution: SoloVbtSessionExecutionRead,
        prescription: SoloVbtWorkPrescriptionRead,
        recommendation: SoloWeightRecommendationRead?,
        retained: ProgramWeightModel?,
        barMassKg: BigDecimal,
        equipmentConfigured: Boolean,
    ): ProgramWeightModel {
        // Any recommendation state other than READY or UNAVAILABLE throws, which loadTicket
        // reports as an invalid response needing a refresh.
        val recommendationMode = when (recommendation?.state) {
            null -> ProgramWeightRecommendationMode.MANUAL_ONLY
            "READY" -> ProgramWeightRecommendationMode.READY
            "UNAVAILABLE" -> ProgramWeightRecommendationMode.UNAVAILABLE
            else -> throw IllegalArgumentException()
        }
        val retainedMode = retained?.mode
        val retainedDraft = retained?.manualDraftKg
        val recommended = recommendation?.let { selectedRecommendation(it) }
        // Example: with no retained model and a READY recommendation of 85, the mode is
        // RECOMMENDATION, selected is 85 and the draft is null. If the retained mode was MANUAL
        // with a draft of 80, the result stays MANUAL at 80.
        val recommendedUsable = recommendationMode == ProgramWeightRecommendationMode.READY &&
            recommended != null && retainedMode != ProgramWeightMode.MANUAL
        val selected = if (recommendedUsable) {
            recommended
        } else {
            // When the retained model was manual but had no draft, the prescription's assigned
            // load is used instead.
            retainedDraft ?: prescription.assignedLoadKg
        }
        val mode = if (recommendedUsable) {
            ProgramWeightMode.RECOMMENDATION
        } else {
            ProgramWeightMode.MANUAL
        }
        val manualDraft = if (recommendedUsable) null else selected
        return ProgramWeightModel(
            execution,
            prescription,
            recommendation,
            recommendationMode,
            mode,
            selected,
            manualDraft,
            barMassKg,
            equipmentConfigured,
        )
    }

    // Returns null when no option, or more than one option, is flagged as recommended.
    private fun selectedRecommendation(value: SoloWeightRecommendationRead): BigDecimal? =
        value.options.singleOrNull { it.recommended }?.totalLoadKg

    // Accepts only an ACTIVE session whose target prescription has no assessment and appears
    // exactly once. Any other case throws IllegalArgumentException, which requireNotNull also
    // raises.
    private fun SoloVbtSessionExecutionRead.activeTarget(
        expected: ProgramWeightTarget,
    ): SoloVbtWorkPrescriptionRead {
        require(state == "ACTIVE")
        require(assessments.none { it.prescriptionId == expected.prescriptionId })
        return requireNotNull(workPrescriptions.singleOrNull {
            it.prescriptionId == expected.prescriptionId
        })
    }

    // Applies a synchronous edit to the Ready model for the bound target. It does not bump
    // operation, and it cannot run during Loading or Applying because those states are not Ready.
    private fun updateModel(
        scope: ProgramScope,
        target: ProgramWeightTarget,
        transform: (ProgramWeightModel) -> ProgramWeightModel?,
    ): Boolean = synchronized(lock) {
        val ready = mutableState.value as? ProgramWeightState.Ready
        if (
            ready == null ||
            this.scope != scope ||
            this.target != target ||
            ready.scope != scope ||
            ready.target != target
        ) return@synchronized false
        // A transform that returns null rejects the edit, and the state is left unchanged.
        val model = transform(ready.model) ?: return@synchronized false
        mutableState.value = ready.copy(model = model)
        true
    }

    // Must be called while holding lock. It gives the most recent model any state carries.
    private fun previousModelLocked(): ProgramWeightModel? = when (val state = mutableState.value) {
        is ProgramWeightState.Ready -> state.model
        is ProgramWeightState.Applying -> state.model
        is ProgramWeightState.Applied -> state.model
        is ProgramWeightState.Failed -> state.retained
        is ProgramWeightState.Loading -> state.previous
        ProgramWeightState.Unconfigured -> null
    }

    // Writes state (and the optional event) only while the ticket is current. It returns false for
    // stale results so callers report failure.
    private fun publish(
        ticket: Ticket,
        state: ProgramWeightState,
        event: ProgramWeightEvent? = null,
    ): Boolean = synchronized(lock) {
        if (!currentLocked(ticket)) return false
        mutableState.value = state
        event?.let(mutableEvents::tryEmit)
        true
    }

    // Always returns false, so callers can end with return fail(...). A stale ticket leaves the
    // state untouched.
    private fun fail(
        ticket: Ticket,
        error: ProgramFailure,
        refreshRequired: Boolean,
    ): Boolean {
        synchronized(lock) {
            if (currentLocked(ticket)) {
                mutableState.value = ProgramWeightState.Failed(
                    ticket.scope,
                    ticket.target,
                    ticket.retained,
                    ticket.intent,
                    error,
                    refreshRequired,
                )
            }
        }
        return false
    }

    private fun isCurrent(ticket: Ticket): Boolean = synchronized(lock) {
        currentLocked(ticket)
    }

    // All four values must match. Any configure, invalidate or newer operation changes at least
    // one of them.
    private fun currentLocked(ticket: Ticket): Boolean =
        scope == ticket.scope &&
            target == ticket.target &&
            epoch == ticket.epoch &&
            operation == ticket.operation

    // Demo scopes get the demo boundary. Each call builds a new boundary from the factory.
    private fun boundary(scope: ProgramScope): ProgramBoundary =
        if (scope.isDemo) demoBoundaryFactory(scope) else realBoundaryFactory(scope)

    // Transport and server errors map to RETRY, and unauthorized errors to UNAUTHORIZED. Decoding
    // and invalid-response errors map to INVALID_RESPONSE, and every other error maps to REFRESH.
    private fun ApiException.failure(): ProgramFailure = when (error) {
        is ApiError.Transport, is ApiError.Server -> ProgramFailure.RETRY
        is ApiError.Unauthorized -> ProgramFailure.UNAUTHORIZED
        is ApiError.Decoding, is ApiError.InvalidResponse -> ProgramFailure.INVALID_RESPONSE
        else -> ProgramFailure.REFRESH
    }

    private companion object {
        /**
         * Upper bound, in kilograms, enforced for manual drafts and for any selection sent as an
         * override.
         */
        val MAX_MANUAL_KG: BigDecimal = BigDecimal("300")
    }
}
