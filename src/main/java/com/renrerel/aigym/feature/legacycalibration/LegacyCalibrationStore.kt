/*
 * Runs a multi-step calibration flow against a server and exposes it as one StateFlow of screen
 * states. Each public action checks the visible state under a lock and builds an intent that
 * carries a fresh idempotency key. reserve then issues a Ticket and switches the state to Loading,
 * the boundary is called outside the lock, and settle or a failure handler publishes only if the
 * ticket is still current. Scope, epoch and operation together decide currency, so replies from
 * superseded calls are dropped. A mutation whose outcome is unknown stays in pending so retry can
 * resend it unchanged, while known outcomes clear it and fall back to reloading.
 */
package com.renrerel.aigym.feature.legacycalibration

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.feature.home.context.CalibrationProjection
import com.renrerel.aigym.feature.home.context.CalibrationRead
import com.renrerel.aigym.feature.home.context.safeProjection
import com.renrerel.aigym.feature.program.ProgramBoundary
import com.renrerel.aigym.feature.program.ProgramFailure
import com.renrerel.aigym.feature.program.canonicalUuid
import com.renrerel.aigym.feature.program.validateProgram
import com.renrerel.aigym.feature.programcreation.ProgramStartCreate
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Boundaries are built per scope when a ticket is reserved. keys supplies one idempotency key per
 * newly built intent, and a resent pending intent keeps the key it was built with.
 */
internal class LegacyCalibrationStore(
    private val boundaryFactory: (LegacyCalibrationScope) -> LegacyCalibrationBoundary,
    private val programBoundaryFactory: (LegacyCalibrationScope) -> ProgramBoundary,
    private val keys: () -> String = { UUID.randomUUID().toString() },
) : ScopeInvalidator {
    // Every write to this flow happens while lock is held, either directly or inside settle, the
    // failure handlers, reserve or reset.
    private val mutableState =
        MutableStateFlow<LegacyCalibrationState>(LegacyCalibrationState.Unconfigured)
    val state = mutableState.asStateFlow()

    private val lock = Any()
    private var scope: LegacyCalibrationScope? = null
    // epoch changes only in reset, while operation changes on every reservation and every local
    // transition. A ticket is current only while scope, epoch and operation all still equal its
    // copies, so bumping either counter orphans a running call.
    private var epoch = 0L
    private var operation = 0L
    // Set by reserve and cleared by settle, the failure handlers or reset. reserve refuses while
    // it is set, so only one call at a time can still publish.
    private var inFlight = false
    // Holds the last non-Load intent whose outcome is not known. failUncertain leaves it in place
    // so retry can resend the same intent with the same key. Settling, definite failures,
    // conflicts and acknowledged refreshes clear it.
    private var pending: LegacyCalibrationIntent? = null
    // Weight passed to the last start in this scope. programBasis uses it as a fallback basis, and
    // enteredSourceKg exposes it. Only reset clears it.
    private var enteredSource: BigDecimal? = null
    // Newest valid capture received while a mutation was in flight. publishAuthoritativeLocked
    // prefers it over the server reply when the id matches and the revision is higher. reserve and
    // publishing both clear it.
    private var stashedCapture: CalibrationRead? = null

    // Configuring the same scope again is a no-op, so state and any running call survive. A
    // different scope resets everything and orphans outstanding tickets.
    fun configure(next: LegacyCalibrationScope) = synchronized(lock) {
        if (scope != next) reset(next)
    }

    fun invalidate() = synchronized(lock) { reset(null) }

    // When no scope is set, scope?.generation is null, which never equals the generation, so the
    // store resets in that case too.
    override fun invalidateForSessionGeneration(generation: Long) = synchronized(lock) {
        if (scope?.generation != generation) reset(null)
    }

    // Allowed from any visible state as long as nothing is pending. Load itself is never stored in
    // pending, so a failed load leaves nothing to resend.
    suspend fun load(expected: LegacyCalibrationScope): Boolean {
        val ticket =
            reserve(expected, LegacyCalibrationIntent.Load, LegacyCalibrationLoading.CALIBRATION) { pending == null }
                ?: return false
        return refreshInto(ticket, selectOrdinal = null)
    }

    suspend fun start(
        expected: LegacyCalibrationScope,
        entered: BigDecimal,
        plate: BigDecimal,
    ): Boolean {
        // The create object can reject the values with IllegalArgumentException. In that case
        // nothing is reserved and the state is untouched. The key is drawn before the state check,
        // so a refused reservation simply discards it.
        val create = try {
            LegacyCalibrationStartCreate(entered, plate, keys())
        } catch (_: IllegalArgumentException) {
            return false
        }
        val ticket = reserve(
            expected,
            LegacyCalibrationIntent.Start(create),
            LegacyCalibrationLoading.STARTING,
        ) {
            // The lambda receives the visible state. Starting is allowed only from the start form
            // or from a failure that offers a plain refresh.
            pending == null && (it is LegacyCalibrationState.StartForm ||
                (it is LegacyCalibrationState.Failed && it.retry == LegacyCalibrationRetry.REFRESH))
        } ?: return false
        // This is a second lock section after reserve. The current check keeps a reset that
        // happens in between from leaving this weight in a new scope.
        synchronized(lock) {
            if (current(ticket)) enteredSource = entered
        }
        return mutate(ticket)
    }

    // A local transition with no network call: Intro or Rejected go back to the start form. Any
    // running call, pending intent or mismatched visible scope refuses it.
    fun requestRestart(expected: LegacyCalibrationScope): Boolean = synchronized(lock) {
        val visible = mutableState.value
        if (scope != expected || inFlight || pending != null || visible.scope != expected) return false
        return when (visible) {
            is LegacyCalibrationState.Intro,
            is LegacyCalibrationState.Rejected,
            -> {
                // Bumped as on every local transition, so no ticket issued earlier can publish
                // over the form.
                operation += 1
                mutableState.value = LegacyCalibrationState.StartForm(expected)
                true
            }
            else -> false
        }
    }

    // Opens one step locally. From Rejected, only the rejected step itself may be opened, and only
    // while it has no set. For example, ordinal 3 in state PENDING inside Intro becomes Step.
    fun beginStep(expected: LegacyCalibrationScope, ordinal: Int): Boolean = synchronized(lock) {
        if (scope != expected || inFlight || pending != null) return false
        val calibration = when (val visible = mutableState.value) {
            is LegacyCalibrationState.Intro -> visible.takeIf { it.scope == expected }?.calibration
            is LegacyCalibrationState.Step -> visible.takeIf { it.scope == expected }?.calibration
            is LegacyCalibrationState.Rejected ->
                visible.takeIf { it.scope == expected && it.step.ordinal == ordinal && it.step.setId == null }
                    ?.calibration
            else -> null
        } ?: return false
        // singleOrNull refuses a missing ordinal and also an ordinal that appears on more than one
        // step.
        val step = calibration.steps.singleOrNull { it.ordinal == ordinal } ?: return false
        // Eligible steps and completed calibrations cannot be redone. An unavailable step that
        // already has a set must be discarded first.
        if (calibration.state == "COMPLETED" || step.state == "ELIGIBLE") return false
        if (step.state == "UNAVAILABLE" && step.setId != null) return false
        operation += 1
        mutableState.value = LegacyCalibrationState.Step(expected, calibration, step)
        true
    }

    // Publishes through publishAuthoritativeLocked with no selection, so the result can be
    // Rejected or Completed rather than Intro, and any stashed capture is consumed.
    fun returnToIntro(expected: LegacyCalibrationScope): Boolean = synchronized(lock) {
        val visible = mutableState.value as? LegacyCalibrationState.Step ?: return false
        if (scope != expected || visible.scope != expected || inFlight) return false
        operation += 1
        publishAuthoritativeLocked(expected, visible.calibration, selectOrdinal = null)
        true
    }

    // The intent is built from the visible Intro or Rejected calibration and needs both the
    // calibration id and the chosen step's setId. The revision is sent with the request.
    suspend fun discard(expected: LegacyCalibrationScope, ordinal: Int): Boolean {
        val intent = synchronized(lock) {
            if (scope != expected || pending != null) return false
            val calibration = when (val visible = mutableState.value) {
                is LegacyCalibrationState.Intro -> visible.takeIf { it.scope == expected }?.calibration
                is LegacyCalibrationState.Rejected ->
                    visible.takeIf { it.scope == expected && it.step.ordinal == ordinal }?.calibration
                else -> null
            } ?: return false
            val calibrationId = calibration.id ?: return false
            val setId = calibration.steps.singleOrNull { it.ordinal == ordinal }?.setId ?: return false
            val create = try {
                LegacyCalibrationRevisionCreate(calibration.revision, keys())
            } catch (_: IllegalArgumentException) {
                return false
            }
            LegacyCalibrationIntent.Discard(calibrationId, setId, ordinal, create)
        }
        // reserve runs in a separate lock section and rechecks only scope, inFlight and pending,
        // not the visible state used above.
        val ticket = reserve(expected, intent, LegacyCalibrationLoading.DISCARDING) { pending == null }
            ?: return false
        return mutate(ticket)
    }

    // Allowed only from Intro when the calibration is not yet completed and every step is
    // ELIGIBLE.
    suspend fun complete(expected: LegacyCalibrationScope): Boolean {
        val intent = synchronized(lock) {
            val intro = mutableState.value as? LegacyCalibrationState.Intro ?: return false
            if (scope != expected || intro.scope != expected || pending != null) return false
            val calibration = intro.calibration
            if (calibration.state == "COMPLETED" || calibration.steps.any { it.state != "ELIGIBLE" }) return false
            val create = try {
                LegacyCalibrationRevisionCreate(calibration.revision, keys())
            } catch (_: IllegalArgumentException) {
                return false
            }
            // A null id returns false from complete itself, because the return exits the enclosing
            // function.
            LegacyCalibrationIntent.Complete(calibration.id ?: return false, create)
        }
        val ticket = reserve(expected, intent, LegacyCalibrationLoading.COMPLETING) { pending == null }
            ?: return false
        return mutate(ticket)
    }

    // Allowed only from Completed. The basis comes from programBasis, and a null basis or an
    // IllegalArgumentException from the create object refuses the start.
    suspend fun startProgram(expected: LegacyCalibrationScope, plate: BigDecimal): Boolean {
        val intent = synchronized(lock) {
            val completed = mutableState.value as? LegacyCalibrationState.Completed ?: return false
            if (scope != expected || completed.scope != expected || pending != null) return false
            val basis = programBasis(completed.calibration) ?: return false
            try {
                LegacyCalibrationIntent.ProgramStart(ProgramStartCreate(basis, plate, keys()))
            } catch (_: IllegalArgumentException) {
                return false
            }
        }
        val ticket = reserve(expected, intent, LegacyCalibrationLoading.PROGRAM) { pending == null } ?: return false
        return mutate(ticket)
    }

    // Has two paths. A SAME_MUTATION failure with a pending intent resends that exact intent and
    // its key. Any other failure clears pending and reloads.
    suspend fun retry(expected: LegacyCalibrationScope): Boolean {
        val failed = synchronized(lock) {
            (mutableState.value as? LegacyCalibrationState.Failed)
                ?.takeIf { it.scope == expected && scope == expected && !inFlight }
        } ?: return false
        val retained = synchronized(lock) {
            pending?.takeIf { failed.retry == LegacyCalibrationRetry.SAME_MUTATION }
        }
        if (retained != null) {
            // The predicate pending == retained makes sure the intent was not replaced between the
            // two lock sections. loadingFor restores the matching loading kind.
            val ticket = reserve(expected, retained, loadingFor(retained)) { pending == retained } ?: return false
            return mutate(ticket)
        }
        // Clearing pending here lets load's own pending == null check pass.
        synchronized(lock) { if (scope == expected) pending = null }
        return load(expected)
    }

    // When idle, a capture is published only if its id matches the current calibration and its
    // revision is not older. An equal revision is re-published.
    fun applyCaptured(
        expected: LegacyCalibrationScope,
        calibration: CalibrationRead?,
    ): Boolean = synchronized(lock) {
        if (scope == expected && !inFlight && pending == null && calibration != null && calibration.valid()) {
            val current = currentCalibrationLocked() ?: return false
            if (current.id != calibration.id || calibration.revision < current.revision) return false
            operation += 1
            publishAuthoritativeLocked(expected, calibration, selectOrdinal = null)
            return true
        }
        // While a mutation is in flight, keep the newest capture for the next authoritative publish.
        if (scope != expected || !inFlight || pending == null || calibration == null || !calibration.valid()) return false
        val loading = mutableState.value as? LegacyCalibrationState.Loading ?: return false
        val retained = loading.retained ?: return false
        if (
            retained.id == null ||
            retained.id != calibration.id ||
            calibration.revision < retained.revision ||
            stashedCapture?.let { calibration.revision <= it.revision } == true
        ) return false
        stashedCapture = calibration
        return true
    }

    // Leaves scope, epoch and enteredSource alone, so a later load in the same scope works without
    // reconfiguring.
    fun acknowledgeProgramStarted(expected: LegacyCalibrationScope) = synchronized(lock) {
        if (scope == expected && mutableState.value is LegacyCalibrationState.Created) {
            operation += 1
            mutableState.value = LegacyCalibrationState.Unconfigured
        }
    }

    fun enteredSourceKg(expected: LegacyCalibrationScope): BigDecimal? = synchronized(lock) {
        enteredSource?.takeIf { scope == expected }
    }

    // Dispatches on the intent, calls the boundary outside the lock, and returns true only when
    // settle published a result. Cancellation and RETRY-class API errors become uncertain failures
    // that keep pending. A 409 on program start is reconciled, and any other 409 clears pending
    // and reloads with the conflict text. Remaining API errors fail definitely.
    private suspend fun mutate(ticket: Ticket): Boolean = try {
        when (val intent = ticket.intent) {
            is LegacyCalibrationIntent.Start -> {
                val started = ticket.boundary.start(
                    ticket.scope.athleteId,
                    ticket.scope.generation,
                    intent.request,
                )
                // The server accepted the start, but a reply that is invalid or already completed
                // is not shown. The store reloads instead.
                if (started.valid() && started.state != "COMPLETED") {
                    settle(ticket) { publishAuthoritativeLocked(ticket.scope, started, null) }
                } else {
                    refreshAfterAcknowledged(ticket)
                }
            }
            is LegacyCalibrationIntent.Discard -> {
                ticket.boundary.discard(
                    ticket.scope.athleteId,
                    ticket.scope.generation,
                    intent.calibrationId,
                    intent.setId,
                    intent.request,
                )
                // The discard reply is not read. pending is cleared because the call returned, and
                // the reload selects the discarded ordinal, so the user lands back on that step if
                // it is PENDING again and no step is rejected.
                synchronized(lock) { if (current(ticket)) pending = null }
                refreshInto(ticket, intent.ordinal, conflict = false)
            }
            is LegacyCalibrationIntent.Complete -> {
                val completed = ticket.boundary.complete(
                    ticket.scope.athleteId,
                    ticket.scope.generation,
                    intent.calibrationId,
                    intent.request,
                )
                // The reply must match the intent's id and must not be older than the retained
                // calibration. For example, retained revision 7 and reply revision 6 lead to a
                // reload.
                val current = ticket.retained
                if (completed.valid() && completed.state == "COMPLETED" &&
                    completed.id == intent.calibrationId &&
                    (current == null || completed.revision >= current.revision)
                ) {
                    settle(ticket) { mutableState.value = LegacyCalibrationState.Completed(ticket.scope, completed) }
                } else {
                    refreshAfterAcknowledged(ticket)
                }
            }
            is LegacyCalibrationIntent.ProgramStart -> {
                val program = ticket.programBoundary.startProgram(
                    ticket.scope.athleteId,
                    ticket.scope.generation,
                    intent.request,
                )
                // An IllegalArgumentException or IllegalStateException thrown here is handled by
                // the catch blocks below.
                validateProgram(program, ticket.scope.programScope.isDemo)
                settle(ticket) { mutableState.value = LegacyCalibrationState.Created(ticket.scope, program) }
            }
            LegacyCalibrationIntent.Load -> refreshInto(ticket, selectOrdinal = null, conflict = false)
        }
    } catch (error: CancellationException) {
        // The outcome is unknown, so pending survives for a same-key retry. The cancellation is
        // still rethrown.
        failUncertain(ticket, ProgramFailure.RETRY)
        throw error
    } catch (error: ApiException) {
        when {
            error.status() == 409 && ticket.intent is LegacyCalibrationIntent.ProgramStart ->
                reconcileProgram(ticket)
            error.status() != 409 ->
                if (error.failure() == ProgramFailure.RETRY) {
                    failUncertain(ticket, ProgramFailure.RETRY)
                } else {
                    failDefinite(ticket, error.failure(), ticket.intent.messageFor(error))
                }
            else -> {
                synchronized(lock) { if (current(ticket)) pending = null }
                refreshInto(ticket, selectOrdinal = null, conflict = true)
            }
        }
    } catch (_: IllegalArgumentException) {
        refreshAfterAcknowledged(ticket)
    } catch (_: IllegalStateException) {
        failDefinite(ticket, ProgramFailure.REFRESH, ticket.intent.unsupportedText())
    }

    // After a 409 on program start, the program the server already has active is adopted. Every
    // failure here is refresh-only, so pending is cleared and retry reloads instead of resending.
    // Unlike in mutate, cancellation here counts as a definite failure.
    private suspend fun reconcileProgram(ticket: Ticket): Boolean = try {
        val active = ticket.programBoundary.activeProgram(ticket.scope.athleteId, ticket.scope.generation)
            ?: return failDefinite(
                ticket,
                ProgramFailure.REFRESH,
                "Данные на сервере изменились. Обновите экран и повторите.",
                refreshOnly = true,
            )
        validateProgram(active, ticket.scope.programScope.isDemo)
        settle(ticket) { mutableState.value = LegacyCalibrationState.Created(ticket.scope, active) }
    } catch (error: CancellationException) {
        failDefinite(
            ticket,
            ProgramFailure.RETRY,
            "Данные на сервере изменились. Обновите экран и повторите.",
            refreshOnly = true,
        )
        throw error
    } catch (error: ApiException) {
        failDefinite(
            ticket,
            error.failure(),
            "Данные на сервере изменились. Обновите экран и повторите.",
            refreshOnly = true,
        )
    } catch (_: IllegalArgumentException) {
        failDefinite(
            ticket,
            ProgramFailure.INVALID_RESPONSE,
            "Данные на сервере изменились. Обновите экран и повторите.",
            refreshOnly = true,
        )
    }

    // Fetches the active calibration. Null shows the start form, an invalid calibration fails
    // definitely, and a valid one is published with the optional selected ordinal. conflict
    // changes only the message used for API errors.
    private suspend fun refreshInto(
        ticket: Ticket,
        selectOrdinal: Int?,
        conflict: Boolean = false,
    ): Boolean {
        return try {
            val calibration = ticket.boundary.active(ticket.scope.athleteId, ticket.scope.generation)
            if (calibration != null && !calibration.valid()) {
                return failDefinite(
                    ticket,
                    ProgramFailure.INVALID_RESPONSE,
                    "Сервер вернул неподдерживаемую калибровку.",
                    refreshOnly = true,
                )
            }
            settle(ticket) {
                // settle clears pending only for non-Load tickets, so this also covers a Load
                // ticket.
                pending = null
                if (calibration == null) {
                    mutableState.value = LegacyCalibrationState.StartForm(ticket.scope)
                } else {
                    publishAuthoritativeLocked(ticket.scope, calibration, selectOrdinal)
                }
            }
        } catch (error: CancellationException) {
            failDefinite(
                ticket,
                ProgramFailure.RETRY,
                "Не удалось загрузить калибровку",
                refreshOnly = true,
            )
            throw error
        } catch (error: ApiException) {
            failDefinite(
                ticket,
                error.failure(),
                if (conflict) {
                    "Данные на сервере изменились. Обновите экран и повторите."
                } else {
                    LegacyCalibrationIntent.Load.messageFor(error)
                },
                refreshOnly = true,
            )
        } catch (_: IllegalArgumentException) {
            failDefinite(
                ticket,
                ProgramFailure.INVALID_RESPONSE,
                "Не удалось загрузить калибровку",
                refreshOnly = true,
            )
        }
    }

    // Returns false whatever the reload publishes, so callers never treat the mutation as
    // confirmed.
    private suspend fun refreshAfterAcknowledged(ticket: Ticket): Boolean {
        synchronized(lock) { if (current(ticket)) pending = null }
        refreshInto(ticket, selectOrdinal = null, conflict = false)
        return false
    }

    // The only way a network call starts. It captures the calibration shown before switching to
    // Loading so Loading and Failed can keep it, and it clears any stale stash. Load is never
    // recorded as pending.
    private fun reserve(
        expected: LegacyCalibrationScope,
        intent: LegacyCalibrationIntent,
        kind: LegacyCalibrationLoading,
        allowed: (LegacyCalibrationState) -> Boolean,
    ): Ticket? = synchronized(lock) {
        if (scope != expected || inFlight || !allowed(mutableState.value)) return null
        val retained = currentCalibrationLocked()
        inFlight = true
        stashedCapture = null
        if (intent != LegacyCalibrationIntent.Load) pending = intent
        operation += 1
        Ticket(
            expected,
            epoch,
            operation,
            intent,
            retained,
            boundaryFactory(expected),
            programBoundaryFactory(expected),
        ).also { mutableState.value = LegacyCalibrationState.Loading(expected, retained, kind) }
    }

    // If the ticket is stale, nothing is published and inFlight is left alone, because a newer
    // operation owns it.
    private fun settle(ticket: Ticket, publish: () -> Unit): Boolean = synchronized(lock) {
        if (!current(ticket)) return false
        if (ticket.intent !is LegacyCalibrationIntent.Load) pending = null
        inFlight = false
        publish()
        true
    }

    // Keeps pending. When a mutation is pending, the failure offers SAME_MUTATION; a Load ticket
    // gets REFRESH. The inFlight check stops a second handler from overwriting the failure.
    private fun failUncertain(ticket: Ticket, error: ProgramFailure): Boolean = synchronized(lock) {
        if (!current(ticket) || !inFlight) return false
        inFlight = false
        val retry = if (pending == null) LegacyCalibrationRetry.REFRESH else LegacyCalibrationRetry.SAME_MUTATION
        mutableState.value = LegacyCalibrationState.Failed(
            ticket.scope,
            ticket.retained,
            ticket.intent,
            error,
            retry,
            ticket.intent.uncertainText(),
        )
        false
    }

    // Always clears pending and offers REFRESH. refreshOnly records Load as the failed intent, so
    // retry reloads rather than repeating the mutation.
    private fun failDefinite(
        ticket: Ticket,
        error: ProgramFailure,
        message: String,
        refreshOnly: Boolean = false,
    ): Boolean = synchronized(lock) {
        if (!current(ticket)) return false
        inFlight = false
        pending = null
        val failedIntent = if (refreshOnly) LegacyCalibrationIntent.Load else ticket.intent
        mutableState.value = LegacyCalibrationState.Failed(
            ticket.scope,
            ticket.retained,
            failedIntent,
            error,
            LegacyCalibrationRetry.REFRESH,
            message,
        )
        false
    }

    // Must be called with lock held, and it consumes the stash. Completed wins first, then the
    // first unavailable step with a rejection code, then a selected PENDING step, then Intro. For
    // example, a stash at revision 9 with the same id replaces a published revision 8.
    private fun publishAuthoritativeLocked(
        scope: LegacyCalibrationScope,
        published: CalibrationRead,
        selectOrdinal: Int?,
    ) {
        val captured = stashedCapture
        stashedCapture = null
        val calibration = if (
            captured != null && captured.id == published.id && captured.revision > published.revision
        ) {
            captured
        } else {
            published
        }
        if (calibration.state == "COMPLETED") {
            mutableState.value = LegacyCalibrationState.Completed(scope, calibration)
            return
        }
        val rejected = calibration.steps.firstOrNull { it.state == "UNAVAILABLE" && it.rejectionCode != null }
        val selected = selectOrdinal?.let { ordinal ->
            calibration.steps.singleOrNull { it.ordinal == ordinal && it.state == "PENDING" }
        }
        mutableState.value = when {
            rejected != null -> LegacyCalibrationState.Rejected(scope, calibration, rejected)
            selected != null -> LegacyCalibrationState.Step(scope, calibration, selected)
            else -> LegacyCalibrationState.Intro(scope, calibration)
        }
    }

    // Uses a positive result e1RmKg first, then enteredSource, then the lowest-ordinal step's
    // loadKg divided by loadPercentage at 2 decimals, HALF_UP. For example, 50 divided by 0.6
    // gives 83.33. The inner return null exits programBasis.
    private fun programBasis(calibration: CalibrationRead): BigDecimal? =
        calibration.result?.e1RmKg?.takeIf { it.signum() > 0 }
            ?: enteredSource
            ?: calibration.steps.minByOrNull { it.ordinal }?.let { step ->
                if (step.loadPercentage.signum() <= 0) return null
                step.loadKg.divide(step.loadPercentage, 2, RoundingMode.HALF_UP)
            }

    // Requires an id and canonical UUIDs, a revision of at least 1, an Accepted projection,
    // ordinals covering exactly 1 to 6, six distinct prescription ids, positive loads and min reps
    // not above max. A present result also needs six distinct canonical source set ids.
    private fun CalibrationRead.valid(): Boolean {
        val calibrationId = id ?: return false
        if (!canonicalUuid(calibrationId) || !canonicalUuid(assignmentId) || !canonicalUuid(trainingSessionId) ||
            programId != null && !canonicalUuid(programId) || revision < 1 ||
            safeProjection() !is CalibrationProjection.Accepted ||
            steps.map { it.ordinal }.toSet() != (1..6).toSet() ||
            steps.map { it.prescriptionId }.toSet().size != 6 ||
            steps.any {
                !canonicalUuid(it.prescriptionId) ||
                    it.setId != null && !canonicalUuid(it.setId) ||
                    it.loadKg.signum() <= 0 || it.loadPercentage.signum() <= 0 ||
                    it.targetRepsMin > it.targetRepsMax
            }
        ) return false
        result?.let { final ->
            if (final.sourceSetIds.toSet().size != 6 ||
                !final.sourceSetIds.all(::canonicalUuid)
            ) return false
        }
        return true
    }

    // Gives the calibration that is visible or retained. Other states yield null, which makes
    // applyCaptured refuse and leaves Loading with nothing to retain.
    private fun currentCalibrationLocked(): CalibrationRead? = when (val state = mutableState.value) {
        is LegacyCalibrationState.Intro -> state.calibration
        is LegacyCalibrationState.Step -> state.calibration
        is LegacyCalibrationState.Rejected -> state.calibration
        is LegacyCalibrationState.Completed -> state.calibration
        is LegacyCalibrationState.Loading -> state.retained
        is LegacyCalibrationState.Failed -> state.retained
        else -> null
    }

    // Callers hold lock. Bumping both counters orphans every outstanding ticket.
    private fun reset(next: LegacyCalibrationScope?) {
        scope = next
        epoch += 1
        operation += 1
        inFlight = false
        pending = null
        enteredSource = null
        stashedCapture = null
        mutableState.value = LegacyCalibrationState.Unconfigured
    }

    private fun current(ticket: Ticket): Boolean =
        scope == ticket.scope && epoch == ticket.epoch && operation == ticket.operation

    // Only BadRequest and ClientRejection carry a status. Any other error gives null, so it never
    // counts as 409.
    private fun ApiException.status(): Int? = when (val apiError = error) {
        is ApiError.BadRequest -> apiError.statusCode
        is ApiError.ClientRejection -> apiError.statusCode
        else -> null
    }

    // Transport and server errors map to RETRY, which mutate treats as an uncertain outcome.
    private fun ApiException.failure(): ProgramFailure = when (error) {
        is ApiError.Transport, is ApiError.Server -> ProgramFailure.RETRY
        is ApiError.Unauthorized -> ProgramFailure.UNAUTHORIZED
        is ApiError.Decoding, is ApiError.InvalidResponse -> ProgramFailure.INVALID_RESPONSE
        else -> ProgramFailure.REFRESH
    }

    private fun loadingFor(intent: LegacyCalibrationIntent): LegacyCalibrationLoading = when (intent) {
        LegacyCalibrationIntent.Load -> LegacyCalibrationLoading.CALIBRATION
        is LegacyCalibrationIntent.Discard -> LegacyCalibrationLoading.DISCARDING
        is LegacyCalibrationIntent.Complete -> LegacyCalibrationLoading.COMPLETING
        is LegacyCalibrationIntent.Start -> LegacyCalibrationLoading.STARTING
        is LegacyCalibrationIntent.ProgramStart -> LegacyCalibrationLoading.PROGRAM
    }

    // Unauthorized is checked before 409, so an unauthorized 409 shows the account text.
    private fun LegacyCalibrationIntent.messageFor(error: ApiException): String {
        if (error.error is ApiError.Unauthorized) return "Аккаунт изменился. Вернитесь на главный экран."
        if (error.status() == 409) return CONFLICT_TEXT
        return when (this) {
            LegacyCalibrationIntent.Load -> LOAD_FALLBACK
            is LegacyCalibrationIntent.Start -> "Не удалось начать калибровку"
            is LegacyCalibrationIntent.Discard -> "Не удалось отменить подход. Повторите попытку."
            is LegacyCalibrationIntent.Complete -> "Не удалось завершить калибровку"
            is LegacyCalibrationIntent.ProgramStart -> "Не удалось запустить программу"
        }
    }

    private fun LegacyCalibrationIntent.unsupportedText(): String =
        if (this is LegacyCalibrationIntent.ProgramStart) "Не удалось запустить программу" else LOAD_FALLBACK

    // The text promises the same identifier because a pending intent keeps its key across retry.
    private fun LegacyCalibrationIntent.uncertainText(): String =
        if (this == LegacyCalibrationIntent.Load) {
            LOAD_FALLBACK
        } else {
            "Нет связи с сервером. Повторите — команда будет отправлена с тем же идентификатором."
        }

    // Snapshot taken by reserve: the counters currency is checked against, the calibration shown
    // at that moment, and the boundaries built for the scope.
    private data class Ticket(
        val scope: LegacyCalibrationScope,
        val epoch: Long,
        val operation: Long,
        val intent: LegacyCalibrationIntent,
        val retained: CalibrationRead?,
        val boundary: LegacyCalibrationBoundary,
        val programBoundary: ProgramBoundary,
    )

    companion object {
        const val LOAD_FALLBACK = "Не удалось загрузить калибровку"
        const val CONFLICT_TEXT =
            "Данные на сервере изменились. Обновите экран и повторите."

        /**
         * Unknown or null rejection codes fall back to the generic message.
         */
        fun rejectionText(code: String?): String = when (code) {
            "VBT_CALIBRATION_EVIDENCE_MISSING_OR_DUPLICATE" ->
                "Запись не привязалась к ступени. Повторите подход."
            "VBT_CALIBRATION_EVIDENCE_INELIGIBLE" ->
                "Повторения не соответствуют требованиям ступени. Попробуйте ещё раз."
            "VBT_CALIBRATION_LOAD_MISMATCH" -> "Вес на штанге не совпал со ступенью. Проверьте раскладку и повторите."
            else -> "Ступень не принята сервером. Попробуйте ещё раз."
        }
    }
}
