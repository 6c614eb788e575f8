/*
 * Keeps in-memory demo program state for each Scope, with every read and write done under one
 * lock. A caller takes a Lease for a Scope. Each Lease method checks that the epoch seen at lease
 * creation is still current, then uses that scope's Entry, building it from a supplied initial
 * dashboard when needed. Invalidation advances the epoch and drops all entries, so every earlier
 * lease then throws CancellationException. Mutations are keyed by idempotency key or session id: a
 * repeat with equal inputs returns the stored response, and a mismatch raises a 409
 * ClientRejection.
 */
package com.renrerel.aigym.feature.goal

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.feature.home.model.SoloVbtDashboardRead
import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead
import com.renrerel.aigym.feature.program.ProgramAdvanceCreate
import com.renrerel.aigym.feature.program.ProgramSessionMutationCreate
import com.renrerel.aigym.feature.program.SoloVbtPrescriptionLoadOverrideCreate
import com.renrerel.aigym.feature.program.SoloVbtProgramAdvanceRead
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import com.renrerel.aigym.feature.program.SoloVbtSessionFinishRead
import com.renrerel.aigym.feature.program.SoloVbtSessionReopenRead
import com.renrerel.aigym.feature.programcreation.ProgramStartCreate

import java.util.UUID
import java.util.concurrent.CancellationException

class DemoGoalState : ScopeInvalidator {
    private val lock = Any()
    /**
     * One Entry per Scope. Scope is a data class, so scopes with equal fields share an entry.
     */
    private val entries = mutableMapOf<Scope, Entry>()

    // Bumped on every invalidation so leases taken before it are rejected.
    private var epoch = 0L

    /**
     * A lease taken after an invalidation records the new epoch and works normally.
     */
    fun lease(scope: Scope): Lease = synchronized(lock) {
        Lease(scope = scope, epochAtCreation = epoch)
    }

    /**
     * The generation argument is not read. Any call invalidates every scope and every outstanding
     * lease.
     */
    override fun invalidateForSessionGeneration(generation: Long) = synchronized(lock) {
        epoch += 1
        entries.clear()
    }

    /**
     * Every caller runs inside synchronized(lock), so epoch is read under the same lock that
     * changes it.
     */
    private fun requireCurrent(expectedEpoch: Long) {
        if (expectedEpoch != epoch) throw CancellationException("Demo goal scope is no longer active")
    }

    /**
     * require throws IllegalArgumentException at construction. The athlete id must round-trip
     * through UUID parsing, ignoring case. Only scopes with isDemo set to true can exist.
     */
    data class Scope(
        val accountId: String,
        val athleteId: String,
        val generation: Long,
        val isDemo: Boolean,
    ) {
        init {
            require(accountId.isNotBlank())
            require(athleteId.canonicalUuid())
            require(generation >= 0)
            require(isDemo)
        }
    }

    /**
     * Stores a start request with its response, so a repeat can be compared field by field and
     * replayed.
     */
    private data class ProgramStartReplay(
        val request: ProgramStartCreate,
        val response: SoloVbtProgramRead,
    )

    /**
     * Stores the inputs of a control call, so a repeated key with different inputs is rejected
     * with 409.
     */
    private data class ProgramControlReplay(
        val expectedRevision: Int,
        val targetState: String,
        val response: SoloVbtProgramRead,
    )

    internal data class LoadOverrideReplay(
        val prescriptionId: String,
        val request: SoloVbtPrescriptionLoadOverrideCreate,
        val response: SoloVbtSessionExecutionRead,
    )

    /**
     * responses and programControls are keyed by idempotency key, completions by session id.
     * knownProgramSessionIds limits which sessions withCompletion accepts. noProgramInitialized
     * lets initializeNoProgramOnce reset the entry only once.
     */
    private data class Entry(
        var dashboard: SoloVbtDashboardRead,
        val responses: MutableMap<String, GoalRestartRead> = mutableMapOf(),
        val programControls: MutableMap<String, ProgramControlReplay> = mutableMapOf(),
        val completions: MutableMap<String, ProgramCompletion> = mutableMapOf(),
        val knownProgramSessionIds: MutableSet<String> = mutableSetOf(),
        val programStarts: MutableMap<String, ProgramStartReplay> = mutableMapOf(),
        var noProgramInitialized: Boolean = false,
    )

    /**
     * originalProgram is the dashboard program when the completion was first created, and
     * restoreProgram puts it back. execution and originalExecution both start as the same initial
     * value.
     */
    internal data class ProgramCompletion(
        val originalProgram: SoloVbtProgramRead,
        var execution: SoloVbtSessionExecutionRead,
        var originalExecution: SoloVbtSessionExecutionRead,
        var finish: Pair<ProgramSessionMutationCreate, SoloVbtSessionFinishRead>? = null,
        var reopen: Pair<ProgramSessionMutationCreate, SoloVbtSessionReopenRead>? = null,
        var advance: Pair<ProgramAdvanceCreate, SoloVbtProgramAdvanceRead>? = null,
        val loadOverrides: MutableMap<String, LoadOverrideReplay> = mutableMapOf(),
    )

    /**
     * An inner class, so every lease shares the outer lock, entries and epoch.
     */
    inner class Lease internal constructor(
        private val scope: Scope,
        private val epochAtCreation: Long,
    ) {
        // initial runs only when the scope has no entry yet.
        fun dashboard(initial: () -> SoloVbtDashboardRead): SoloVbtDashboardRead =
            synchronized(lock) {
                requireCurrent(epochAtCreation)
                val entry = entries.getOrPut(scope) { Entry(initial()) }
                entry.dashboard
            }

        // The order is epoch check, request validation, replay lookup, then mutation. A replayed
        // key with the same goal returns the stored response unchanged, even if the dashboard has
        // changed since.
        fun restart(
            request: GoalRestartRequest,
            initial: () -> SoloVbtDashboardRead,
        ): GoalRestartRead = synchronized(lock) {
            requireCurrent(epochAtCreation)
            request.requireValid()
            val entry = entries.getOrPut(scope) { Entry(initial()) }
            entry.responses[request.idempotencyKey]?.let {
                if (it.goal != request.goal) throw ApiException(ApiError.ClientRejection(409, null))
                return it
            }
            // The previous program's assignmentId becomes cancelledAssignmentId, which is null
            // when no program is active.
            val previous = entry.dashboard.program
            val response = GoalRestartRead(
                contractVersion = "solo-vbt-program-v2-calibrated-prerequisite",
                goal = request.goal,
                cancelledAssignmentId = previous?.assignmentId,
                calibrationRequired = true,
            ).requireValid(request.goal)
            // The dashboard takes the UNAVAILABLE shape that goalLoadFrom accepts:
            // NO_ACTIVE_VBT_PROGRAM, with program and nextSession both null.
            entry.dashboard = entry.dashboard.copy(
                state = "UNAVAILABLE",
                unavailableReason = "NO_ACTIVE_VBT_PROGRAM",
                program = null,
                nextSession = null,
            )
            // Completions and start replays are dropped. Known session ids, control replays and
            // restart responses are kept.
            entry.completions.clear()
            entry.programStarts.clear()
            entry.responses[request.idempotencyKey] = response
            return response
        }

        fun activeProgram(initial: () -> SoloVbtDashboardRead): SoloVbtProgramRead? =
            dashboard(initial).program

        // On its first call for an entry, it overwrites the dashboard with a fresh initial() and
        // clears completions, known session ids and starts. If the entry was just created, initial
        // runs twice. Later calls return the current dashboard unchanged until an invalidation
        // removes the entry.
        fun initializeNoProgramOnce(
            initial: () -> SoloVbtDashboardRead,
        ): SoloVbtDashboardRead = synchronized(lock) {
            requireCurrent(epochAtCreation)
            val entry = entries.getOrPut(scope) { Entry(initial()) }
            if (!entry.noProgramInitialized) {
                entry.dashboard = initial()
                entry.completions.clear()
                entry.knownProgramSessionIds.clear()
                entry.programStarts.clear()
                entry.noProgramInitialized = true
            }
            entry.dashboard
        }

        fun startProgram(
            request: ProgramStartCreate,
            initialDashboard: () -> SoloVbtDashboardRead,
            literalProgram: () -> SoloVbtProgramRead,
        ): SoloVbtProgramRead = synchronized(lock) {
            requireCurrent(epochAtCreation)
            val entry = entries.getOrPut(scope) { Entry(initialDashboard()) }
            // The replay check comes before the active-program check, so repeating the same start
            // still returns its response after the program exists.
            entry.programStarts[request.idempotencyKey]?.let { replay ->
                if (replay.request != request) throw ApiException(ApiError.ClientRejection(409, null))
                return replay.response
            }
            // A new key is rejected with 409 while any program is present, whether ACTIVE or
            // PAUSED.
            if (entry.dashboard.program != null) throw ApiException(ApiError.ClientRejection(409, null))
            val response = literalProgram()
            // The dashboard is rebuilt from initialDashboard() rather than from the current one,
            // then marked AVAILABLE with the new program and its session.
            entry.dashboard = initialDashboard().copy(
                state = "AVAILABLE",
                unavailableReason = null,
                program = response,
                nextSession = response.session,
            )
            // Registers the new session so that withCompletion accepts its id.
            entry.knownProgramSessionIds.add(response.session.id)
            entry.programStarts[request.idempotencyKey] =
                ProgramStartReplay(request, response)
            return response
        }

        fun control(
            expectedRevision: Int,
            idempotencyKey: String,
            targetState: String,
            initial: () -> SoloVbtDashboardRead,
        ): SoloVbtProgramRead = synchronized(lock) {
            requireCurrent(epochAtCreation)
            // These checks throw IllegalArgumentException, not ApiException. targetState must be
            // ACTIVE or PAUSED.
            require(idempotencyKey.canonicalUuid()); require(targetState == "ACTIVE" || targetState == "PAUSED")
            val entry = entries.getOrPut(scope) { Entry(initial()) }
            // This runs before the replay lookup, so after a restart clears the program even a
            // replayed key gets NotFound.
            val program = entry.dashboard.program ?: throw ApiException(ApiError.NotFound(null))
            entry.programControls[idempotencyKey]?.let {
                if (it.expectedRevision != expectedRevision || it.targetState != targetState) {
                    throw ApiException(ApiError.ClientRejection(409, null))
                }
                return it.response
            }
            // This is optimistic concurrency. Example: with revision 3, a call expecting 3 sets
            // the target state and revision 4. Another key that still expects 3 then gets 409.
            if (program.revision != expectedRevision) {
                throw ApiException(ApiError.ClientRejection(409, null))
            }
            val response = program.copy(
                state = targetState,
                revision = program.revision + 1,
            )
            entry.dashboard = entry.dashboard.copy(program = response)
            entry.programControls[idempotencyKey] =
                ProgramControlReplay(expectedRevision, targetState, response)
            return response
        }

        // Unlike the dashboard methods, this needs an existing entry; it never creates one.
        internal fun <T> withCompletion(
            sessionId: String,
            initial: () -> SoloVbtSessionExecutionRead,
            block: (ProgramCompletion) -> T,
        ): T = synchronized(lock) {
            requireCurrent(epochAtCreation)
            val entry = entries[scope] ?: throw ApiException(ApiError.NotFound(null))
            // The current program's session is registered on every call, so sessions from the
            // active program are always accepted.
            entry.dashboard.program?.session?.id?.let(entry.knownProgramSessionIds::add)
            var completion = entry.completions[sessionId]
            if (completion == null) {
                // A session id that was never registered gets NotFound before initial is invoked.
                if (sessionId !in entry.knownProgramSessionIds) {
                    throw ApiException(ApiError.NotFound(null))
                }
                // initial runs only on first use of a session id. Later calls reuse the stored
                // completion.
                val execution = initial()
                completion = ProgramCompletion(
                    entry.dashboard.program ?: throw ApiException(ApiError.NotFound(null)),
                    execution,
                    execution,
                )
                entry.completions[sessionId] = completion
            }
            // block runs while the lock is held, so its changes to the completion are serialized
            // with all other lease calls.
            block(completion)
        }

        fun advanceProgram(
            response: SoloVbtProgramAdvanceRead,
            request: ProgramAdvanceCreate,
        ): SoloVbtProgramAdvanceRead = synchronized(lock) {
            requireCurrent(epochAtCreation)
            val entry = entries[scope] ?: throw ApiException(ApiError.NotFound(null))
            // Advancing needs a completion for the current session, and a missing one is a 409
            // rather than NotFound.
            val completion = entry.completions[request.currentSessionId]
                ?: throw ApiException(ApiError.ClientRejection(409, null))
            // A stored advance is replayed only for an equal request. Any other request for that
            // session is rejected until restoreProgram clears it.
            completion.advance?.let {
                if (it.first != request) throw ApiException(ApiError.ClientRejection(409, null))
                return it.second
            }
            val program = entry.dashboard.program ?: throw ApiException(ApiError.NotFound(null))
            // The response must belong to the active assignment and must continue from the session
            // being advanced.
            if (
                program.assignmentId != response.assignmentId ||
                response.previousSessionId != request.currentSessionId
            ) throw ApiException(ApiError.ClientRejection(409, null))
            // The new dashboard program is copied field by field from the advance response.
            val exactProgram = SoloVbtProgramRead(
                contractVersion = response.contractVersion,
                assignmentId = response.assignmentId,
                programId = response.programId,
                programCode = response.programCode,
                policyVersion = response.policyVersion,
                goal = response.goal,
                state = response.state,
                revision = response.revision,
                session = response.session,
            )
            entry.dashboard = entry.dashboard.copy(
                program = exactProgram,
                nextSession = response.session,
            )
            // Registers the next session so that its completion can be opened later.
            entry.knownProgramSessionIds.add(response.session.id)
            completion.advance = request to response
            response
        }

        // Restores the snapshot taken when the completion was created. Clearing advance lets a
        // later advanceProgram for this session proceed as new. Known session ids are left as they
        // are.
        fun restoreProgram(sessionId: String) = synchronized(lock) {
            requireCurrent(epochAtCreation)
            val entry = entries[scope] ?: throw ApiException(ApiError.NotFound(null))
            val completion = entry.completions[sessionId] ?: throw ApiException(ApiError.NotFound(null))
            entry.dashboard = entry.dashboard.copy(
                program = completion.originalProgram,
                nextSession = completion.originalProgram.session,
            )
            completion.advance = null
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Canonical-UUID helper
// ─────────────────────────────────────────────────────────────────────────────

private fun String.canonicalUuid(): Boolean = runCatching { equals(UUID.fromString(this).toString(), ignoreCase = true) }.getOrDefault(false)
