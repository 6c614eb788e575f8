/*
 * Runs a single-program creation flow as a state machine exposed through `state`, moving between
 * Unconfigured, Ready, Submitting, Created and Failed. The flow is scoped by `configure` and reset
 * by `invalidate`. `create`, `retry` and `reloadAuthoritative` each take a Ticket under `lock`,
 * call a demo or real boundary outside the lock, and then publish the outcome. A result is
 * published only if its ticket still matches the current scope, epoch and operation. Failures
 * record their intent so that `retry` can repeat either the same create request or a load.
 */
package com.renrerel.aigym.feature.programcreation

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead
import com.renrerel.aigym.feature.program.ProgramFailure
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.validateProgram
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * `keys` is called once per `create`; `retry` resends the stored intent, so a retried create
 * carries the same key string as the first attempt.
 */
class ProgramCreationStore(
    private val realFactory: (ProgramScope) -> ProgramCreationBoundary,
    private val demoFactory: (ProgramScope) -> ProgramCreationBoundary,
    private val keys: () -> String = { UUID.randomUUID().toString() },
) : ScopeInvalidator {
    // Guards `scope`, `epoch`, `operation` and every write to `mutable`, so a ticket check and the
    // publish that follows it are atomic.
    private val lock = Any()
    private val mutable = MutableStateFlow<ProgramCreationState>(ProgramCreationState.Unconfigured)
    val state: StateFlow<ProgramCreationState> = mutable.asStateFlow()
    private var scope: ProgramCreationScope? = null
    // `epoch` changes only on configure or invalidate, while `operation` also increases on every
    // request, so a ticket goes stale after either kind of change.
    private var epoch = 0L
    private var operation = 0L
    // Scope and counters an in-flight request was started under; results of stale tickets are dropped.
    private data class Ticket(
        val scope: ProgramCreationScope,
        val epoch: Long,
        val operation: Long,
        val boundary: ProgramCreationBoundary,
        val inputs: ProgramCreationInputs,
        val intent: ProgramCreationIntent,
    )

    // Configuring with an equal scope is a no-op and keeps entered inputs. A different scope
    // discards them and seeds `plateIncrementKg` from the scope's `plateStepKg`.
    fun configure(next: ProgramCreationScope) { synchronized(lock) { if (scope != next) { scope = next; epoch++; operation++; mutable.value = ProgramCreationState.Ready(next, ProgramCreationInputs(plateIncrementKg = next.plateStepKg)) } } }
    fun invalidate() { synchronized(lock) { scope = null; epoch++; operation++; mutable.value = ProgramCreationState.Unconfigured } }
    override fun invalidateForSessionGeneration(generation: Long) = invalidate()
    // Accepts the value only if `requireDecimal` with the 1000 bound does not throw and the state
    // is Ready under `expected`; otherwise the state is unchanged and the result is false.
    fun updateEnteredKg(expected: ProgramCreationScope, value: BigDecimal): Boolean = synchronized(lock) { val valid = runCatching { requireDecimal(value, BigDecimal("1000")) }.isSuccess; val ready = mutable.value as? ProgramCreationState.Ready ?: return false; if (!valid || scope != expected || ready.scope != expected) return false; mutable.value = ready.copy(inputs = ready.inputs.copy(entered1RmKg = value)); true }

    // Returns false without a network call when not Ready under `expected` or when `begin`
    // refuses, for example while already Submitting.
    suspend fun create(expected: ProgramCreationScope): Boolean { val t = synchronized(lock) { val ready = mutable.value as? ProgramCreationState.Ready ?: return false; if (scope != expected || ready.scope != expected) return false; begin(expected, ready.inputs, ProgramCreationIntent.Create(ProgramStartCreate(ready.inputs.entered1RmKg, ready.inputs.plateIncrementKg, keys()))) } ?: return false; return send(t) }
    // The second locked check compares identity with the captured Failed state. Any transition
    // between the two locks, including a new Failed, makes the retry return false.
    suspend fun retry(expected: ProgramCreationScope): Boolean { val failed = synchronized(lock) { val f = mutable.value as? ProgramCreationState.Failed ?: return false; if (scope != expected || f.scope != expected || f.refreshRequired) return false; f }; return when (val i = failed.intent) { is ProgramCreationIntent.Create -> { val t = synchronized(lock) { if (scope != expected || mutable.value !== failed || failed.refreshRequired) null else begin(expected, failed.inputs, i) } ?: return false; send(t) }; ProgramCreationIntent.Load -> reloadAuthoritative(expected) } }
    // Allowed from Ready or Failed but not from Created, Unconfigured or Submitting. If there is
    // no active program, a failed create becomes a RETRY failure, while a load returns to Ready. A
    // cancellation still publishes a failure before rethrowing.
    suspend fun reloadAuthoritative(expected: ProgramCreationScope): Boolean { val t = synchronized(lock) { val s = scope ?: return false; val state = mutable.value; if (s != expected || state is ProgramCreationState.Submitting) return false; val inputs = inputsFor(state) ?: return false; val intent = (state as? ProgramCreationState.Failed)?.intent ?: ProgramCreationIntent.Load; operation++; Ticket(s, epoch, operation, boundary(s.programScope), inputs, intent).also { mutable.value = ProgramCreationState.Submitting(s, inputs) } }; return try { val active = t.boundary.active(t.scope.programScope); if (active == null && t.intent is ProgramCreationIntent.Create) fail(t, t.intent, ProgramFailure.RETRY, false) else if (active == null) publish(t, ProgramCreationState.Ready(t.scope, t.inputs)) else publishCreated(t, active) } catch (error: CancellationException) { fail(t, t.intent, ProgramFailure.RETRY, false); throw error } catch (error: ApiException) { mapFailure(error).let { fail(t, t.intent, it, it != ProgramFailure.RETRY) } } catch (_: IllegalArgumentException) { fail(t, t.intent, ProgramFailure.INVALID_RESPONSE, true) } }
    // Only the cast of the intent and the `start` call are inside the first try. Validation errors
    // and publish errors are handled by the second try, and both paths map an
    // IllegalArgumentException to INVALID_RESPONSE with `refreshRequired` set.
    private suspend fun send(t: Ticket): Boolean { val program = try { t.boundary.start(t.scope.programScope, (t.intent as ProgramCreationIntent.Create).request) } catch (error: CancellationException) { fail(t, t.intent, ProgramFailure.RETRY, false); throw error } catch (error: ApiException) { mapFailure(error).let { return fail(t, t.intent, it, it != ProgramFailure.RETRY) } } catch (_: IllegalArgumentException) { return fail(t, t.intent, ProgramFailure.INVALID_RESPONSE, true) }; return try { validateProgram(program, t.scope.programScope.isDemo); publishCreated(t, program) } catch (error: CancellationException) { fail(t, t.intent, ProgramFailure.RETRY, false); throw error } catch (error: ApiException) { mapFailure(error).let { fail(t, t.intent, it, it != ProgramFailure.RETRY) } } catch (_: IllegalArgumentException) { fail(t, t.intent, ProgramFailure.INVALID_RESPONSE, true) } }
    // Must run inside `lock`; it bumps `operation` before building the ticket, so any earlier
    // in-flight ticket becomes stale.
    private fun begin(expected: ProgramCreationScope, inputs: ProgramCreationInputs, intent: ProgramCreationIntent): Ticket? { if (scope != expected || mutable.value is ProgramCreationState.Submitting) return null; operation++; val t = Ticket(expected, epoch, operation, boundary(expected.programScope), inputs, intent); mutable.value = ProgramCreationState.Submitting(expected, inputs); return t }
    private fun publishCreated(t: Ticket, program: SoloVbtProgramRead): Boolean { validateProgram(program, t.scope.programScope.isDemo); return publish(t, ProgramCreationState.Created(t.scope, program)) }
    // Always returns false, even when the Failed state was published.
    private fun fail(t: Ticket, intent: ProgramCreationIntent, error: ProgramFailure, refreshRequired: Boolean): Boolean { publish(t, ProgramCreationState.Failed(t.scope, t.inputs, intent, error, refreshRequired)); return false }
    // A stale ticket publishes nothing and returns false, so late results from a replaced scope or
    // a superseded request are dropped.
    private fun publish(t: Ticket, next: ProgramCreationState): Boolean = synchronized(lock) { if (!current(t)) false else { mutable.value = next; true } }
    private fun inputsFor(state: ProgramCreationState): ProgramCreationInputs? = when (state) { is ProgramCreationState.Ready -> state.inputs; is ProgramCreationState.Submitting -> state.inputs; is ProgramCreationState.Failed -> state.inputs; is ProgramCreationState.Created -> null; ProgramCreationState.Unconfigured -> null }
    private fun boundary(scope: ProgramScope) = if (scope.isDemo) demoFactory(scope) else realFactory(scope)
    private fun current(t: Ticket) = scope == t.scope && epoch == t.epoch && operation == t.operation
    // Only RETRY failures leave `refreshRequired` false at the call sites; UNAUTHORIZED,
    // INVALID_RESPONSE and REFRESH all block `retry` until a reload.
    private fun mapFailure(error: ApiException): ProgramFailure = when (error.error) { is ApiError.Transport, is ApiError.Server -> ProgramFailure.RETRY; is ApiError.Unauthorized -> ProgramFailure.UNAUTHORIZED; is ApiError.Decoding, is ApiError.InvalidResponse -> ProgramFailure.INVALID_RESPONSE; else -> ProgramFailure.REFRESH }
}
