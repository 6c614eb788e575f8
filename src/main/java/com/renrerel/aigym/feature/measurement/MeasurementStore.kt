/*
 * Keeps the measurement screen state for one MeasurementScope and drives it through a
 * MeasurementBoundary, an optional local draft store and an optional presentation cache. Each
 * network operation takes a Ticket under the lock, which bumps op and marks loading, then calls
 * the boundary outside the lock, then re-enters the lock and publishes only if current(ticket)
 * still matches the live scope, epoch and op, so results of superseded calls are dropped.
 * configure must run before any operation can start; configure and invalidate bump every counter
 * and reset all per-scope fields, which voids tickets still in flight. Transport failures fall
 * back to local drafts or cached presentations where those stores exist, and interrupted-recording
 * recovery runs on its own recoveryEpoch and recoveryBusy pair.
 */
package com.renrerel.aigym.feature.measurement

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.feature.history.HistoryStore
import com.renrerel.aigym.feature.history.requireValid
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * The boundary factory is chosen per ticket by scope.isDemo. newIdempotencyKey must yield
 * canonical measurement UUIDs, because createSession requires one. With localDrafts null every
 * offline path is off: offline capture, finish and abandon return null or false, and transport
 * failures go straight to fail.
 */
class MeasurementStore(
    private val realBoundaryFactory: (MeasurementScope) -> MeasurementBoundary,
    private val demoBoundaryFactory: (MeasurementScope) -> MeasurementBoundary,
    private val newIdempotencyKey: () -> String = { UUID.randomUUID().toString() },
    private val localDrafts: LocalMeasurementDraftStore? = null,
    private val presentationCache: MeasurementPresentationCache? = null,
) : ScopeInvalidator {
    // Snapshot of the counters taken when an operation starts; current() compares it with the live
    // fields before any result is published. page is the requested 1-based page for LIST and 0 for
    // every other kind. key holds the create idempotency key, the session id for OPEN and FINISH,
    // or the set id for BENCH.
    private data class Ticket(
        val scope: MeasurementScope,
        val epoch: Long,
        val op: Long,
        val routeEpoch: Long,
        val boundary: MeasurementBoundary,
        val page: Int,
        val kind: Kind,
        val key: String? = null,
    )

    // epoch is the recoveryEpoch value when inspection began; attach, detach, configure and
    // invalidate bump it, so a discovery result that arrives afterwards is dropped.
    private data class RecoveryDiscovery(
        val boundary: MeasurementInterruptedRecordingBoundary,
        val epoch: Long,
    )

    // Carries the interrupted item shown when the action began, so the outcome is applied to that
    // item even if state moved on during the call.
    private data class RecoveryAction(
        val boundary: MeasurementInterruptedRecordingBoundary,
        val epoch: Long,
        val item: MeasurementInterruptedRecording,
    )

    // OPEN enables the accepted-set check in accept, FINISH enables the 409 rule in fail, and
    // BENCH is the only kind whose freshness also depends on routeEpoch and the displayed Result
    // route.
    private enum class Kind {
        LIST,
        CREATE,
        OPEN,
        FINISH,
        BENCH,
    }

    // Guards every field below and the writes to mutableState; synchronized blocks cannot contain
    // suspension points, so boundary calls always happen outside it.
    private val lock = Any()
    private val mutableState = MutableStateFlow(MeasurementState())
    val state: StateFlow<MeasurementState> = mutableState.asStateFlow()
    // Null means not configured, or invalidated; every operation then returns false or null.
    private var scope: MeasurementScope? = null
    // Changes only in configure and invalidate, so it separates scope lifetimes even when the same
    // scope is configured again after an invalidate.
    private var epoch = 0L
    // Bumped by every ticket start, so a newer operation makes any older ticket stale even within
    // the same scope and epoch.
    private var op = 0L
    // Bumped when mutate changes the route; only BENCH tickets compare it, so leaving and
    // re-entering a Result screen drops an analysis started earlier.
    private var routeEpoch = 0L
    // Null means no further page; set from the last list response and used as the page number for
    // loadSessions(more = true).
    private var nextPage: Int? = null
    // Survives a failed create so the retry sends the same idempotency key; cleared after a
    // successful create or an offline draft fallback.
    private var retainedCreateId: String? = null
    // Session whose server copy is known to be stale. While it equals the selected session,
    // finishSession and prepareSet refuse, and replace and mutate publish refreshRequired = true.
    private var refreshRequiredSessionId: String? = null
    // Each clientSetId can start refreshAcceptedMeasurement at most once per scope lifetime,
    // because add returns false for a repeat.
    private val consumedAcceptedClientSetIds = mutableSetOf<String>()
    // Together with expectedAcceptedSetId, names the set that the next OPEN of this session must
    // contain before the refresh flag is cleared in accept.
    private var expectedAcceptedSessionId: String? = null
    private var expectedAcceptedSetId: String? = null
    // Supplied by attachInterruptedRecordingBoundary; recovery calls return false while it is
    // null.
    private var recoveryBoundary: MeasurementInterruptedRecordingBoundary? = null
    private var recoveryEpoch = 0L
    private var recoveryBusy = false
    // Server session id that refreshAfterOutbox opens next; set by noteOutboxChanged and taken
    // exactly once.
    private var outboxRefreshSessionId: String? = null

    // Configuring the same scope again returns early, so repeated calls keep routes, sessions and
    // drafts. A new scope resets the same fields as invalidate, then reads its drafts and rebuilds
    // the state.
    fun configure(next: MeasurementScope): Unit = synchronized(lock) {
        if (scope == next) return
        scope = next
        epoch += 1
        op += 1
        routeEpoch += 1
        nextPage = null
        retainedCreateId = null
        refreshRequiredSessionId = null
        consumedAcceptedClientSetIds.clear()
        expectedAcceptedSessionId = null
        expectedAcceptedSetId = null
        recoveryBoundary = null
        recoveryEpoch += 1
        recoveryBusy = false
        outboxRefreshSessionId = null
        // A failing all() is swallowed into an empty list here; the draftFailure check below tells
        // that apart from a store that is really empty.
        val boundDrafts = runCatching { localDrafts?.all(next).orEmpty() }.getOrDefault(emptyList())
        // A draft is made active only when exactly one exists; with two drafts activeDraft is null
        // and the exercise falls back to BENCH_PRESS.
        val activeDraft = boundDrafts.singleOrNull()
        // An empty draft list may hide an unreadable local store.
        val draftFailure = localDrafts != null &&
            !next.isDemo &&
            boundDrafts.isEmpty() &&
            runCatching { localDrafts!!.load(next) }.isFailure
        // The state is rebuilt from defaults, so route, sessions, loading flags and recovery
        // fields from the previous scope are all dropped.
        mutableState.value = MeasurementState(
            scope = next,
            exercise = activeDraft?.exercise ?: MeasurementExercise.BENCH_PRESS,
            localDraft = activeDraft,
            localDrafts = boundDrafts,
            error = MeasurementFailure.LOCAL_RECOVERY.takeIf { draftFailure },
        )
    }

    // Any session-generation change clears everything; the generation value itself is not
    // compared.
    override fun invalidateForSessionGeneration(generation: Long) = invalidate()

    // Unlike configure, scope becomes null, so every later operation returns false until configure
    // runs again.
    fun invalidate() = synchronized(lock) {
        scope = null
        epoch += 1
        op += 1
        routeEpoch += 1
        nextPage = null
        retainedCreateId = null
        refreshRequiredSessionId = null
        consumedAcceptedClientSetIds.clear()
        expectedAcceptedSessionId = null
        expectedAcceptedSetId = null
        recoveryBoundary = null
        recoveryEpoch += 1
        recoveryBusy = false
        outboxRefreshSessionId = null
        mutableState.value = MeasurementState()
    }

    // Selects only from drafts already held in state without reading the store, and moves to
    // Preparation with the draft's exercise.
    fun selectLocalDraft(expected: MeasurementScope, clientSessionId: String): Boolean =
        synchronized(lock) {
            if (scope != expected) return false
            val selected = mutableState.value.localDrafts
                .firstOrNull { it.clientSessionId == clientSessionId } ?: return false
            mutableState.value = mutableState.value.copy(
                route = MeasurementRoute.Preparation,
                exercise = selected.exercise,
                localDraft = selected,
                error = null,
            )
            true
        }

    // bindings maps a clientSessionId to its server session id. The refresh target is the server
    // id bound to the current draft, or else the selected session if the outbox touched it. A call
    // with no target keeps any target that is still pending, and refreshRequired never goes from
    // true to false here.
    fun noteOutboxChanged(
        expected: MeasurementScope,
        bindings: Map<String, String>,
        affectedSessionIds: Set<String>,
    ): Boolean = synchronized(lock) {
        // The store scope and the published state scope are both checked, so a state that is still
        // being reset is not touched.
        if (scope != expected || mutableState.value.scope != expected) return false
        val localDraft = mutableState.value.localDraft
        val refreshSession = localDraft?.let { bindings[it.clientSessionId] }
            ?: mutableState.value.selectedSession?.id?.takeIf(affectedSessionIds::contains)
        outboxRefreshSessionId = refreshSession ?: outboxRefreshSessionId
        val (refreshedDraft, refreshedDrafts) = syncDraftsLocked(
            current = expected,
            preferredClientSessionId = localDraft?.clientSessionId,
        )
        mutableState.value = mutableState.value.copy(
            localDraft = refreshedDraft,
            localDrafts = refreshedDrafts,
            outboxRevision = mutableState.value.outboxRevision + 1L,
            refreshRequired = refreshSession != null || mutableState.value.refreshRequired,
        )
        true
    }

    fun noteLocalRecovery(expected: MeasurementScope): Boolean = synchronized(lock) {
        if (scope != expected || mutableState.value.scope != expected) return false
        mutableState.value = mutableState.value.copy(error = MeasurementFailure.LOCAL_RECOVERY)
        true
    }

    // The pending id is read and cleared under the lock, so two concurrent callers cannot both
    // open it; if the fetch is then refused, the id is gone and the next call reloads the list
    // instead.
    suspend fun refreshAfterOutbox(expected: MeasurementScope): Boolean {
        val refreshSession = synchronized(lock) {
            if (scope != expected || mutableState.value.isLoading) return false
            outboxRefreshSessionId.also { outboxRefreshSessionId = null }
        }
        return if (refreshSession != null) {
            fetch(expected, refreshSession, MeasurementRoute.Session, Kind.OPEN)
        } else {
            loadSessions(expected)
        }
    }

    // more = true asks for nextPage and is refused when nextPage is null. Page 1 replaces the
    // sessions; later pages append and keep the first copy of each id, e.g. existing [a, b] plus
    // page 2 [b, c] gives [a, b, c].
    suspend fun loadSessions(expected: MeasurementScope, more: Boolean = false): Boolean {
        val ticket = synchronized(lock) {
            val current = scope ?: return false
            if (current != expected || mutableState.value.isLoading || (more && nextPage == null)) {
                return false
            }
            op += 1
            Ticket(current, epoch, op, routeEpoch, boundary(current), if (more) nextPage!! else 1, Kind.LIST).also {
                loading(it)
            }
        }
        return try {
            val page = ticket.boundary.page(ticket.scope.athleteId, ticket.page, ticket.scope.generation)
                .requireValid(ticket.scope.athleteId)
            // The response must echo the requested page and PAGE_SIZE; a mismatch throws
            // IllegalArgumentException, which fail maps to INVALID_RESPONSE.
            require(page.page == ticket.page && page.pageSize == PAGE_SIZE)
            synchronized(lock) {
                if (!current(ticket)) return@synchronized false
                val merged = if (ticket.page == 1) page.items else {
                    (mutableState.value.sessions + page.items).distinctBy { it.id }
                }
                // A cache write failure is ignored and does not block publishing the fresh list.
                runCatching { presentationCache?.saveList(ticket.scope, merged) }
                // Page 3 with hasNext gives nextPage 4; hasNext false gives null, which turns
                // canLoadMore off.
                nextPage = page.page.takeIf { page.hasNext }?.plus(1)
                val (activeDraft, boundDrafts) = syncDraftsLocked(
                    current = ticket.scope,
                    preferredClientSessionId = mutableState.value.localDraft?.clientSessionId,
                )
                replace(ticket) {
                    it.copy(
                        sessions = merged,
                        isLoading = false,
                        canLoadMore = nextPage != null,
                        localDraft = activeDraft,
                        localDrafts = boundDrafts,
                        showingCachedPresentation = false,
                    )
                }
            }
        } catch (error: CancellationException) {
            // Clears loading only if this ticket is still current, then rethrows so the caller's
            // coroutine stays cancelled.
            settleCancellation(ticket)
            throw error
        } catch (error: IllegalArgumentException) {
            fail(ticket, error)
        } catch (error: ApiException) {
            // Only a transport failure on the first page falls back to the cached list; a failed
            // next page reports an error instead.
            if (error.error is ApiError.Transport && !more) loadCachedList(ticket) else fail(ticket, error)
        }
    }

    // Waits for state to settle, returns true without acting when not on the List route, and loads
    // sessions only if the list is empty and no load was running on entry. After loading it
    // refuses on an error or existing local drafts, reuses the first ACTIVE session, and creates a
    // session otherwise.
    suspend fun enterManualWorkout(expected: MeasurementScope): Boolean {
        val initialLoading = state.value.scope == expected && state.value.isLoading
        val settled = state.first {
            it.scope != expected || !it.isLoading || it.error != null || it.localDrafts.isNotEmpty()
        }
        if (settled.scope != expected) return false
        if (settled.route != MeasurementRoute.List) return true
        if (settled.sessions.isEmpty() && !initialLoading) {
            loadSessions(expected)
        }
        // Waits for any load, including the one started above, to finish before deciding what to
        // open.
        val observed = state.first { it.scope != expected || !it.isLoading }
        if (observed.scope != expected || observed.error != null || observed.localDrafts.isNotEmpty()) return false
        observed.sessions.firstOrNull { it.status == "ACTIVE" }?.let { active ->
            return openSession(expected, active.id) && showSession(expected)
        }
        return createSession(expected)
    }

    // Creates a server session keyed by an idempotency key that is retained across failures. For a
    // real scope with a draft store, the key is the clientSessionId of a local draft created
    // first, so the offline fallback below can reuse the same draft.
    suspend fun createSession(expected: MeasurementScope): Boolean {
        val ticket = synchronized(lock) {
            val current = scope ?: return false
            if (current != expected || mutableState.value.isLoading) return false
            val key = if (current.isDemo || localDrafts == null) {
                retainedCreateId ?: newIdempotencyKey()
            } else {
                localDrafts.create(
                    scope = current,
                    clientSessionId = retainedCreateId ?: newIdempotencyKey(),
                ).clientSessionId
            }
            // Runs before the try, so a non-canonical key throws to the caller with no loading
            // state set and without being retained.
            require(canonicalMeasurementUuid(key))
            retainedCreateId = key
            op += 1
            Ticket(current, epoch, op, routeEpoch, boundary(current), 0, Kind.CREATE, key).also {
                loading(it)
            }
        }
        return try {
            val session = ticket.boundary.create(
                ticket.scope.athleteId,
                MeasurementSessionCreate(requireNotNull(ticket.key)),
                ticket.scope.generation,
            ).requireValid(ticket.scope.athleteId)
            // The server must echo the key; otherwise fail maps the IllegalArgumentException to
            // INVALID_RESPONSE and retainedCreateId keeps the key for a retry.
            require(session.clientSessionId == ticket.key)
            synchronized(lock) {
                if (!current(ticket)) return@synchronized false
                if (!ticket.scope.isDemo) {
                    // Binds the local draft to the new server id so the draft store can route
                    // later captures to it.
                    localDrafts?.bind(ticket.scope, session.clientSessionId, session.id)
                }
                retainedCreateId = null
                // An ACTIVE session goes straight to set preparation; any other status shows the
                // session.
                accept(ticket, session, if (session.status == "ACTIVE") MeasurementRoute.Preparation else MeasurementRoute.Session)
            }
        } catch (cancellation: CancellationException) {
            settleCancellation(ticket)
            throw cancellation
        } catch (error: IllegalArgumentException) {
            fail(ticket, error)
        } catch (error: ApiException) {
            // A transport failure in a real scope with a draft store keeps the workout offline:
            // the draft for the same key is fetched or created and the screen moves to Preparation
            // with no error. If the draft store throws, the failure is reported as usual.
            if (!ticket.scope.isDemo && error.error is ApiError.Transport && localDrafts != null) {
                val draft = runCatching { localDrafts!!.create(ticket.scope, requireNotNull(ticket.key)) }.getOrNull()
                    ?: return fail(ticket, error)
                synchronized(lock) {
                    if (!current(ticket)) return@synchronized false
                    retainedCreateId = null
                    val (_, boundDrafts) = syncDraftsLocked(
                        current = ticket.scope,
                        preferredClientSessionId = draft.clientSessionId,
                    )
                    replace(ticket) {
                        it.copy(
                            route = MeasurementRoute.Preparation,
                            error = null,
                            exercise = draft.exercise,
                            localDraft = draft,
                            localDrafts = boundDrafts,
                        )
                    }
                }
            } else {
                fail(ticket, error)
            }
        }
    }

    // Allowed only for the current draft in a real scope when it is not yet bound, has no finish
    // request and no load is running. It registers a capture under a fresh clientSetId and returns
    // it with the updated draft, or null when any condition fails.
    fun prepareOfflineCapture(expected: MeasurementScope): OfflineCaptureDraft? {
        return synchronized(lock) {
            val current = scope ?: return null
            val draft = mutableState.value.localDraft
            if (current != expected || current.isDemo || mutableState.value.isLoading || draft == null ||
                draft.isBound || draft.finishRequested
            ) {
                return null
            }
            val clientSetId = UUID.randomUUID().toString()
            val capture = requireNotNull(localDrafts).registerCapture(
                scope = current,
                clientSetId = clientSetId,
                clientSessionId = draft.clientSessionId,
            )
            val offline = OfflineCaptureDraft(capture, clientSetId)
            val (_, boundDrafts) = syncDraftsLocked(current, offline.draft.clientSessionId)
            mutableState.value = mutableState.value.copy(
                localDraft = offline.draft,
                localDrafts = boundDrafts,
            )
            offline
        }
    }

    // Records a finish request on the current local draft in the store; returns false without a
    // store or draft.
    fun requestOfflineFinish(expected: MeasurementScope): Boolean = synchronized(lock) {
        val current = scope ?: return false
        val draft = mutableState.value.localDraft ?: return false
        if (current != expected || current.isDemo) return false
        val finishing = localDrafts?.requestFinish(current, draft.clientSessionId) ?: return false
        val (_, boundDrafts) = syncDraftsLocked(current, finishing.clientSessionId)
        mutableState.value = mutableState.value.copy(
            interruptedMessage = "Тренировка будет завершена после отправки сохранённых подходов.",
            localDraft = finishing,
            localDrafts = boundDrafts,
        )
        true
    }

    // Rolls back a capture from prepareOfflineCapture that never started, by clientSetId; refused
    // once the draft is bound to a server session.
    fun abandonUnstartedOfflineCapture(
        expected: MeasurementScope,
        capture: OfflineCaptureDraft,
    ): Boolean = synchronized(lock) {
        val current = scope ?: return false
        if (current != expected || current.isDemo || capture.draft.isBound) return false
        val clean = localDrafts?.abandonUnstartedCapture(
            scope = current,
            clientSessionId = capture.draft.clientSessionId,
            clientSetId = capture.clientSetId,
        ) ?: return false
        val (_, boundDrafts) = syncDraftsLocked(current, clean.clientSessionId)
        mutableState.value = mutableState.value.copy(localDraft = clean, localDrafts = boundDrafts)
        true
    }

    suspend fun openSession(expected: MeasurementScope, id: String): Boolean =
        fetch(expected, id, MeasurementRoute.Session, Kind.OPEN)

    // Reopens the selected session only when the state allows continuing it, which also refreshes
    // its detail from the server.
    suspend fun continueSelectedSession(expected: MeasurementScope): Boolean {
        val id = synchronized(lock) {
            val value = mutableState.value
            if (value.scope != expected || !value.canContinueSelectedSession) return false
            value.selectedSession?.id
        } ?: return false
        return openSession(expected, id)
    }

    // Refused while the selected session is flagged stale, so a rejected finish needs a fresh OPEN
    // before it can be retried. The response must be the same id with status COMPLETED before the
    // Summary route is shown.
    suspend fun finishSession(expected: MeasurementScope): Boolean {
        val ticket = synchronized(lock) {
            val current = scope ?: return false
            val selected = mutableState.value.selectedSession ?: return false
            if (current != expected || !mutableState.value.canFinish || refreshRequiredSessionId == selected.id) return false
            op += 1
            Ticket(current, epoch, op, routeEpoch, boundary(current), 0, Kind.FINISH, selected.id).also { loading(it) }
        }
        return try {
            val session = ticket.boundary.finish(ticket.scope.athleteId, requireNotNull(ticket.key), ticket.scope.generation)
                .requireValid(ticket.scope.athleteId)
            require(session.id == ticket.key && session.status == "COMPLETED")
            synchronized(lock) {
                if (!current(ticket)) return@synchronized false
                accept(ticket, session, MeasurementRoute.Summary)
            }
        } catch (cancellation: CancellationException) {
            settleCancellation(ticket)
            throw cancellation
        } catch (error: IllegalArgumentException) {
            fail(ticket, error)
        } catch (error: ApiException) {
            if (!ticket.scope.isDemo && error.error is ApiError.Transport && localDrafts != null) {
                // Read after the failed call, so if another session was selected meanwhile the
                // takeIf rejects it and no finish request is stored.
                val selected = synchronized(lock) { mutableState.value.selectedSession }
                    ?.takeIf { it.id == ticket.key }
                val retained = selected?.let {
                    runCatching { localDrafts!!.requestFinish(ticket.scope, it.clientSessionId) }.getOrNull()
                }
                // The finish request is stored on the session's local draft by clientSessionId and
                // shown as pending with no error; if the store failed or the session changed,
                // control falls through to fail.
                if (retained != null) {
                    return synchronized(lock) {
                        if (!current(ticket)) return@synchronized false
                        val (_, boundDrafts) = syncDraftsLocked(ticket.scope, retained.clientSessionId)
                        replace(ticket) {
                            it.copy(
                                error = null,
                                interruptedMessage = "Тренировка будет завершена после восстановления соединения.",
                                localDraft = retained,
                                localDrafts = boundDrafts,
                            )
                        }
                    }
                }
            }
            fail(ticket, error)
        }
    }

    // Allowed only on the Result route for a set that belongs to the selected session, while no
    // load runs and no analysis is already loading. It tracks progress in benchAnalysis rather
    // than isLoading.
    suspend fun loadBenchAnalysis(expected: MeasurementScope, setId: String): Boolean {
        val ticket = synchronized(lock) {
            val current = scope ?: return false
            val value = mutableState.value
            val result = value.route as? MeasurementRoute.Result ?: return false
            val selectedSession = value.selectedSession
            if (current != expected || result.setId != setId || value.isLoading ||
                value.benchAnalysis is HistoryStore.AnalysisState.Loading ||
                selectedSession?.sets?.any { it.setId == setId } != true
            ) return false
            op += 1
            Ticket(current, epoch, op, routeEpoch, boundary(current), 0, Kind.BENCH, setId).also {
                mutableState.value = value.copy(error = null, benchAnalysis = HistoryStore.AnalysisState.Loading)
            }
        }
        return try {
            val analysis = ticket.boundary.bench(ticket.scope.athleteId, setId, ticket.scope.generation)
                .requireValid(setId)
            synchronized(lock) {
                if (!current(ticket)) false else replace(ticket) {
                    it.copy(benchAnalysis = HistoryStore.AnalysisState.Ready(analysis))
                }
            }
        } catch (cancellation: CancellationException) {
            // Cancellation returns the analysis to Idle only if the ticket still matches,
            // including the route and set checks that current() applies to BENCH.
            synchronized(lock) { if (current(ticket)) replace(ticket) { it.copy(benchAnalysis = HistoryStore.AnalysisState.Idle) } }
            throw cancellation
        } catch (error: IllegalArgumentException) {
            synchronized(lock) {
                if (current(ticket)) replace(ticket) {
                    it.copy(error = failure(error), benchAnalysis = HistoryStore.AnalysisState.Error)
                }
            }
            false
        } catch (error: ApiException) {
            synchronized(lock) {
                if (current(ticket)) replace(ticket) {
                    it.copy(error = failure(error), benchAnalysis = HistoryStore.AnalysisState.Error)
                }
            }
            false
        }
    }

    // Only a REFRESH error survives navigation, so a stale-data warning stays visible; other
    // errors are cleared.
    fun showList(expected: MeasurementScope): Boolean = mutate(expected) {
        it.copy(
            route = MeasurementRoute.List,
            error = it.error?.takeIf { failure -> failure == MeasurementFailure.REFRESH },
            benchAnalysis = HistoryStore.AnalysisState.Idle,
        )
    }

    // Does nothing without a selected session or local draft. Preparation wins when a set can be
    // prepared, then the session view, else the list.
    fun showSession(expected: MeasurementScope): Boolean = mutate(expected) {
        if (it.selectedSession == null && it.localDraft == null) return@mutate it
        val route = when {
            it.canPrepareSet -> MeasurementRoute.Preparation
            it.selectedSession != null -> MeasurementRoute.Session
            else -> MeasurementRoute.List
        }
        it.copy(
            route = route,
            error = it.error?.takeIf { failure -> failure == MeasurementFailure.REFRESH },
            benchAnalysis = HistoryStore.AnalysisState.Idle,
        )
    }

    // Blocked while the selected session is flagged stale, so no new set is weighed against
    // outdated data.
    fun prepareSet(expected: MeasurementScope): Boolean = mutate(expected) {
        if (!it.canPrepareSet ||
            (refreshRequiredSessionId != null && refreshRequiredSessionId == it.selectedSession?.id)
        ) return@mutate it
        it.copy(route = MeasurementRoute.Weight, error = null, benchAnalysis = HistoryStore.AnalysisState.Idle)
    }

    fun showPreparation(expected: MeasurementScope): Boolean = mutate(expected) {
        if (!it.canPrepareSet) return@mutate it
        it.copy(route = MeasurementRoute.Preparation, benchAnalysis = HistoryStore.AnalysisState.Idle)
    }

    // Opens a result only for a set in the selected session; otherwise the same state is returned
    // and mutate reports false.
    fun openResult(expected: MeasurementScope, setId: String): Boolean = mutate(expected) {
        if (it.selectedSession?.sets?.any { set -> set.setId == setId } == true) {
            it.copy(
                route = MeasurementRoute.Result(setId),
                error = it.error?.takeIf { failure -> failure == MeasurementFailure.REFRESH },
                benchAnalysis = HistoryStore.AnalysisState.Idle,
            )
        } else {
            it
        }
    }

    // All three ids must be canonical UUIDs. Each clientSetId is used once; the session is flagged
    // stale before fetching, and the flag is cleared in accept only when the refreshed session
    // contains setId. It returns true only if the fetch succeeds and the result screen opens.
    suspend fun refreshAcceptedMeasurement(
        expected: MeasurementScope,
        sessionId: String,
        setId: String,
        clientSetId: String,
    ): Boolean {
        if (!canonicalMeasurementUuid(sessionId) ||
            !canonicalMeasurementUuid(setId) ||
            !canonicalMeasurementUuid(clientSetId)
        ) {
            return false
        }
        val accepted = synchronized(lock) {
            if (scope != expected) return false
            val selected = mutableState.value.selectedSession
            // Refused unless the accepted set belongs to the selected session; add also marks the
            // clientSetId as used.
            if (selected?.id != sessionId || !consumedAcceptedClientSetIds.add(clientSetId)) {
                return false
            }
            expectedAcceptedSessionId = sessionId
            expectedAcceptedSetId = setId
            refreshRequiredSessionId = sessionId
            mutableState.value = mutableState.value.copy(refreshRequired = true)
            true
        }
        if (!accepted) return false
        if (fetch(expected, sessionId, MeasurementRoute.Session, Kind.OPEN) && openResult(expected, setId)) return true
        // Reached when the fetch failed or the set was missing; the flag is restored because a
        // failed fetch leaves it unchanged but the REFRESH error must still show.
        synchronized(lock) {
            if (scope != expected || mutableState.value.selectedSession?.id != sessionId) return@synchronized
            refreshRequiredSessionId = sessionId
            mutableState.value = mutableState.value.copy(
                error = MeasurementFailure.REFRESH,
                refreshRequired = true,
            )
        }
        return false
    }

    // NaN, infinite, zero and negative weights leave the state unchanged, so mutate returns false.
    fun setWeightKg(expected: MeasurementScope, value: Double): Boolean = mutate(expected) {
        if (!value.isFinite() || value <= 0) return@mutate it
        it.copy(weightKg = value)
    }

    // The exercise is saved to the current draft in the store for real scopes, and the matching
    // entry in localDrafts is replaced by clientSessionId so both stay in step.
    fun setExercise(expected: MeasurementScope, value: MeasurementExercise): Boolean = synchronized(lock) {
        val current = scope ?: return false
        if (current != expected || mutableState.value.isLoading) return false
        val updatedDraft = mutableState.value.localDraft?.let { draft ->
            if (current.isDemo || localDrafts == null) draft else localDrafts.selectExercise(current, draft.clientSessionId, value)
        }
        mutableState.value = mutableState.value.copy(
            exercise = value,
            localDraft = updatedDraft,
            localDrafts = updatedDraft?.let { next ->
                mutableState.value.localDrafts.map { if (it.clientSessionId == next.clientSessionId) next else it }
            } ?: mutableState.value.localDrafts,
        )
        true
    }

    // Bumping recoveryEpoch makes any discovery or action still running on the previous boundary
    // publish nothing, and the shown interrupted item is cleared until a new discovery.
    fun attachInterruptedRecordingBoundary(
        expected: MeasurementScope,
        boundary: MeasurementInterruptedRecordingBoundary,
    ): Unit = synchronized(lock) {
        if (scope != expected) return
        recoveryBoundary = boundary
        recoveryEpoch += 1
        recoveryBusy = false
        mutableState.value = mutableState.value.copy(
            interrupted = null,
            interruptedBusy = false,
            interruptedMessage = null,
        )
    }

    // Detaches only the same instance, compared by identity, so a stale detach cannot remove a
    // newer boundary.
    fun detachInterruptedRecordingBoundary(
        expected: MeasurementScope,
        boundary: MeasurementInterruptedRecordingBoundary,
    ): Unit = synchronized(lock) {
        if (scope != expected || recoveryBoundary !== boundary) return
        recoveryBoundary = null
        recoveryEpoch += 1
        recoveryBusy = false
        mutableState.value = mutableState.value.copy(
            interrupted = null,
            interruptedBusy = false,
            interruptedMessage = null,
        )
    }

    // Shows the first recording not retained as a local draft and counts the retained ones and
    // pending deliveries. The message follows that order of priority: none when an item is shown,
    // then a retained-draft message, then a pending-delivery one. E.g. 0 interrupted, 2 retained
    // and 3 pending shows the retained message with counts 2 and 3.
    suspend fun discoverInterruptedRecording(expected: MeasurementScope): Boolean {
        val ticket = synchronized(lock) {
            val current = scope ?: return false
            if (current != expected || recoveryBusy) return false
            val boundary = recoveryBoundary ?: return false
            recoveryBusy = true
            mutableState.value = mutableState.value.copy(
                interruptedBusy = true,
                interruptedMessage = null,
            )
            RecoveryDiscovery(boundary, recoveryEpoch)
        }
        return try {
            val recordings = ticket.boundary.inspect()
            val interrupted = recordings.firstOrNull { !it.retainedLocalDraft }
            val localCount = recordings.count { it.retainedLocalDraft }
            val pendingDeliveries = ticket.boundary.pendingDeliveryCount()
            synchronized(lock) {
                if (scope != expected || recoveryEpoch != ticket.epoch) return@synchronized false
                recoveryBusy = false
                mutableState.value = mutableState.value.copy(
                    interrupted = interrupted,
                    interruptedBusy = false,
                    interruptedMessage = when {
                        interrupted != null -> null
                        localCount > 0 -> "Подход сохранён на устройстве и ожидает привязки к тренировке."
                        pendingDeliveries > 0 -> "Подход сохранён на устройстве и ожидает отправки."
                        else -> null
                    },
                    retainedLocalDraftCount = localCount,
                    pendingDeliveryCount = pendingDeliveries,
                )
                true
            }
        } catch (cancellation: CancellationException) {
            // Cancellation only clears busy and keeps the shown item, then rethrows.
            settleRecovery(expected, ticket.epoch)
            throw cancellation
        } catch (@Suppress("TooGenericExceptionCaught") error: Throwable) {
            synchronized(lock) {
                if (scope == expected && recoveryEpoch == ticket.epoch) {
                    recoveryBusy = false
                    mutableState.value = mutableState.value.copy(
                        interruptedBusy = false,
                        interruptedMessage = "Не удалось проверить прерванную запись.",
                    )
                }
            }
            false
        }
    }

    suspend fun saveInterruptedRecording(expected: MeasurementScope): Boolean = actOnInterrupted(
        expected,
        MeasurementInterruptedRecordingBoundary::save,
    )

    suspend fun discardInterruptedRecording(expected: MeasurementScope): Boolean = actOnInterrupted(
        expected,
        MeasurementInterruptedRecordingBoundary::discard,
    )

    // Runs save or discard for the item shown at start, identified by clientSetId, and maps each
    // outcome to a message. SAVED_LOCALLY, MISSING_RAW and FAILED keep the item shown so the user
    // can act again; the other outcomes clear it.
    private suspend fun actOnInterrupted(
        expected: MeasurementScope,
        action: suspend (MeasurementInterruptedRecordingBoundary, String) -> MeasurementInterruptedActionResult,
    ): Boolean {
        val ticket = synchronized(lock) {
            val current = scope ?: return false
            if (current != expected || mutableState.value.interrupted == null || recoveryBusy) return false
            val boundary = recoveryBoundary ?: return false
            recoveryBusy = true
            mutableState.value = mutableState.value.copy(
                interruptedBusy = true,
                interruptedMessage = null,
            )
            RecoveryAction(boundary, recoveryEpoch, requireNotNull(mutableState.value.interrupted))
        }
        return try {
            when (action(ticket.boundary, ticket.item.clientSetId)) {
                MeasurementInterruptedActionResult.SAVED -> publishRecovery(expected, ticket) { state, _ ->
                    state.copy(
                        interrupted = null,
                        interruptedMessage = "Подход сохранён на устройстве. Отправка останется ручной.",
                    )
                }
                MeasurementInterruptedActionResult.SAVED_LOCALLY -> publishRecovery(expected, ticket) { state, _ ->
                    state.copy(
                        interrupted = ticket.item,
                        interruptedMessage = "Подход сохранён на устройстве. Выберите тренировку, чтобы продолжить сохранение.",
                    )
                }
                MeasurementInterruptedActionResult.DISCARDED -> publishRecovery(expected, ticket) { state, _ ->
                    state.copy(
                        interrupted = null,
                        interruptedMessage = "Прерванная запись удалена.",
                    )
                }
                MeasurementInterruptedActionResult.KEPT_QUEUED -> publishRecovery(expected, ticket) { state, _ ->
                    state.copy(
                        interrupted = null,
                        interruptedMessage = "Запись уже сохранена в очереди и не была удалена.",
                    )
                }
                // The item stays shown, with rawAvailable cleared.
                MeasurementInterruptedActionResult.MISSING_RAW -> publishRecovery(expected, ticket) { state, item ->
                    state.copy(
                        interrupted = item.copy(rawAvailable = false),
                        interruptedMessage = "Файл записи не найден. Удалите запись, чтобы продолжить.",
                    )
                }
                MeasurementInterruptedActionResult.FAILED -> publishRecovery(expected, ticket) { state, item ->
                    state.copy(
                        interrupted = item,
                        interruptedMessage = "Не удалось обработать прерванную запись. Повторите попытку.",
                    )
                }
            }
        } catch (cancellation: CancellationException) {
            // Cancellation puts the ticket's item back so the user can retry after the screen
            // returns.
            settleRecovery(expected, ticket.epoch, ticket.item)
            throw cancellation
        } catch (@Suppress("TooGenericExceptionCaught") error: Throwable) {
            // Thrown errors are shown like FAILED, with the item kept.
            publishRecovery(expected, ticket) { state, item ->
                state.copy(
                    interrupted = item,
                    interruptedMessage = "Не удалось обработать прерванную запись. Повторите попытку.",
                )
            }
        }
    }

    // Dropped when the scope or recoveryEpoch changed since the action began; the transform gets
    // the ticket's item, not whatever is shown now.
    private fun publishRecovery(
        expected: MeasurementScope,
        ticket: RecoveryAction,
        transform: (MeasurementState, MeasurementInterruptedRecording) -> MeasurementState,
    ): Boolean = synchronized(lock) {
        if (scope != expected || recoveryEpoch != ticket.epoch) return@synchronized false
        recoveryBusy = false
        mutableState.value = transform(
            mutableState.value.copy(interruptedBusy = false),
            ticket.item,
        )
        true
    }

    // With item null the item already shown is kept; otherwise the given item replaces it.
    private fun settleRecovery(
        expected: MeasurementScope,
        ticketEpoch: Long,
        item: MeasurementInterruptedRecording? = null,
    ): Unit = synchronized(lock) {
        if (scope != expected || recoveryEpoch != ticketEpoch) return
        recoveryBusy = false
        mutableState.value = mutableState.value.copy(
            interruptedBusy = false,
            interrupted = item ?: mutableState.value.interrupted,
        )
    }

    // Loads one session's detail. The id must be a canonical UUID and the response must carry the
    // same id; a fresh detail is cached, and a transport failure falls back to the cached detail
    // for the same id.
    private suspend fun fetch(
        expected: MeasurementScope,
        id: String,
        route: MeasurementRoute,
        kind: Kind,
    ): Boolean {
        if (!canonicalMeasurementUuid(id)) return false
        val ticket = synchronized(lock) {
            val current = scope ?: return false
            if (current != expected || mutableState.value.isLoading) return false
            op += 1
            Ticket(current, epoch, op, routeEpoch, boundary(current), 0, kind, id).also { loading(it) }
        }
        return try {
            val session = ticket.boundary.detail(ticket.scope.athleteId, id, ticket.scope.generation)
                .requireValid(ticket.scope.athleteId)
            require(session.id == id)
            synchronized(lock) {
                if (!current(ticket)) return@synchronized false
                runCatching { presentationCache?.saveDetail(ticket.scope, session) }
                accept(ticket, session, route)
            }
        } catch (cancellation: CancellationException) {
            settleCancellation(ticket)
            throw cancellation
        } catch (error: IllegalArgumentException) {
            fail(ticket, error)
        } catch (error: ApiException) {
            if (error.error is ApiError.Transport) loadCachedDetail(ticket, route) else fail(ticket, error)
        }
    }

    // Runs after a transport failure on page 1. A cache miss becomes a Transport failure, shown as
    // RETRY, and a cache read exception becomes INVALID_RESPONSE. canLoadMore is false because
    // cached lists have no paging.
    private fun loadCachedList(ticket: Ticket): Boolean {
        return try {
            val cached = presentationCache?.loadList(ticket.scope)
            if (cached != null) {
                synchronized(lock) {
                    if (!current(ticket)) return@synchronized false
                    replace(ticket) {
                        it.copy(
                            sessions = cached,
                            isLoading = false,
                            canLoadMore = false,
                            error = null,
                            showingCachedPresentation = true,
                        )
                    }
                }
            } else {
                fail(ticket, ApiException(ApiError.Transport(IllegalStateException())))
            }
        } catch (error: Exception) {
            fail(ticket, IllegalArgumentException("Invalid cached measurement list"))
        }
    }

    // ticket.key is the session id requested by fetch, so the cache is read for exactly that
    // session.
    private fun loadCachedDetail(ticket: Ticket, route: MeasurementRoute): Boolean {
        return try {
            val cached = presentationCache?.loadDetail(ticket.scope, requireNotNull(ticket.key))
            if (cached != null) {
                synchronized(lock) {
                    if (!current(ticket)) return@synchronized false
                    val accepted = accept(ticket, cached, route)
                    // Must follow accept(), which always resets showingCachedPresentation to false.
                    mutableState.value = mutableState.value.copy(showingCachedPresentation = true)
                    accepted
                }
            } else {
                fail(ticket, ApiException(ApiError.Transport(IllegalStateException())))
            }
        } catch (error: Exception) {
            fail(ticket, IllegalArgumentException("Invalid cached measurement detail"))
        }
    }

    // Puts the session first and drops older copies by id, e.g. sessions [a, s, b] with s fetched
    // gives [s, a, b]. An OPEN awaiting an accepted set clears the flags only when that set is
    // present; otherwise it shows the session with a REFRESH error. CREATE and FINISH never clear
    // the stale flag.
    private fun accept(
        ticket: Ticket,
        session: MeasurementSessionRead,
        route: MeasurementRoute,
    ): Boolean {
        val merged = (listOf(session) + mutableState.value.sessions.filterNot { it.id == session.id })
        val expectedAccepted = ticket.kind == Kind.OPEN && expectedAcceptedSessionId == session.id
        // A refreshed session that still lacks the accepted set stays flagged for refresh.
        if (expectedAccepted && expectedAcceptedSetId?.let { setId ->
                session.sets?.any { it.setId == setId } == true
            } != true) {
            refreshRequiredSessionId = session.id
            return replace(ticket) {
                it.copy(
                    selectedSession = session,
                    sessions = merged,
                    route = MeasurementRoute.Session,
                    canLoadMore = nextPage != null,
                    isLoading = false,
                    error = MeasurementFailure.REFRESH,
                    benchAnalysis = HistoryStore.AnalysisState.Idle,
                )
            }
        }
        if (expectedAccepted) {
            expectedAcceptedSessionId = null
            expectedAcceptedSetId = null
            refreshRequiredSessionId = null
        } else if (ticket.kind == Kind.OPEN && refreshRequiredSessionId == session.id) {
            refreshRequiredSessionId = null
        }
        val (activeDraft, boundDrafts) = syncDraftsLocked(
            current = ticket.scope,
            preferredClientSessionId = mutableState.value.localDraft?.clientSessionId,
        )
        return replace(ticket) {
            it.copy(
                selectedSession = session,
                sessions = merged,
                route = route,
                canLoadMore = nextPage != null,
                isLoading = false,
                error = null,
                benchAnalysis = HistoryStore.AnalysisState.Idle,
                localDraft = activeDraft,
                localDrafts = boundDrafts,
                showingCachedPresentation = false,
            )
        }
    }

    // For demo scopes, without a store, or when the store read fails, the drafts already in state
    // are returned unchanged. Otherwise the preferred draft wins, then the only draft: preferred x
    // missing with one draft returns that draft, with two drafts null.
    private fun syncDraftsLocked(
        current: MeasurementScope,
        preferredClientSessionId: String?,
    ): Pair<LocalMeasurementDraft?, List<LocalMeasurementDraft>> {
        if (localDrafts == null || current.isDemo) {
            return mutableState.value.localDraft to mutableState.value.localDrafts
        }
        val bound = runCatching { localDrafts!!.all(current) }.getOrElse {
            return mutableState.value.localDraft to mutableState.value.localDrafts
        }
        val activeDraft = preferredClientSessionId
            ?.let { requested -> bound.firstOrNull { it.clientSessionId == requested } ?: bound.singleOrNull() }
            ?: bound.singleOrNull()
        return activeDraft to bound
    }

    // Clears any earlier error so the screen does not show a failure while the new call runs.
    private fun loading(ticket: Ticket) {
        mutableState.value = mutableState.value.copy(isLoading = true, error = null)
    }

    private fun settleCancellation(ticket: Ticket) = synchronized(lock) {
        if (current(ticket)) replace(ticket) { it.copy(isLoading = false) }
    }

    // Always returns false so callers can return it directly. A 409 client rejection on FINISH
    // flags the session stale, which blocks finishSession and prepareSet until an OPEN refreshes
    // it.
    private fun fail(ticket: Ticket, error: Throwable): Boolean = synchronized(lock) {
        if (current(ticket)) {
            val failure = failure(error)
            if (
                error is ApiException &&
                (error.error as? ApiError.ClientRejection)?.statusCode == 409 &&
                ticket.kind == Kind.FINISH
            ) {
                refreshRequiredSessionId = ticket.key
            }
            replace(ticket) { it.copy(isLoading = false, error = failure) }
        }
        false
    }

    // Rejections, bad requests and not-found mean the server view changed (REFRESH); malformed
    // data means INVALID_RESPONSE, as do IllegalArgumentExceptions from checks here; anything
    // else, including transport, means RETRY.
    private fun failure(error: Throwable): MeasurementFailure = when (
        val cause = (error as? ApiException)?.error
    ) {
        is ApiError.Unauthorized -> MeasurementFailure.UNAUTHORIZED
        is ApiError.InvalidResponse, is ApiError.Decoding -> MeasurementFailure.INVALID_RESPONSE
        is ApiError.ClientRejection, is ApiError.BadRequest, is ApiError.NotFound ->
            MeasurementFailure.REFRESH
        else -> when (error) {
            is IllegalArgumentException -> MeasurementFailure.INVALID_RESPONSE
            else -> MeasurementFailure.RETRY
        }
    }

    // Refused while loading or for another scope. A transform that returns the same instance means
    // no change and yields false; a route change bumps routeEpoch, which makes any running BENCH
    // ticket stale.
    private fun mutate(
        expected: MeasurementScope,
        transform: (MeasurementState) -> MeasurementState,
    ): Boolean = synchronized(lock) {
        val value = mutableState.value
        if (scope != expected || value.scope != expected || value.isLoading) return@synchronized false
        val next = transform(value)
        if (next === value) return@synchronized false
        if (next.route != value.route) routeEpoch += 1
        mutableState.value = next.copy(
            refreshRequired = refreshRequiredSessionId != null &&
                refreshRequiredSessionId == next.selectedSession?.id,
        )
        true
    }

    // Callers hold the lock and have checked current(ticket). It always clears isLoading and
    // recomputes refreshRequired from refreshRequiredSessionId, so no transform can leave them out
    // of step.
    private fun replace(
        ticket: Ticket,
        transform: (MeasurementState) -> MeasurementState,
    ): Boolean {
        val next = transform(mutableState.value)
        mutableState.value = next.copy(
            isLoading = false,
            refreshRequired = refreshRequiredSessionId != null &&
                refreshRequiredSessionId == next.selectedSession?.id,
        )
        return true
    }

    // Non-BENCH tickets need only an unchanged scope, epoch and op; BENCH tickets also need the
    // same routeEpoch and the Result route still showing ticket.key.
    private fun current(ticket: Ticket): Boolean = scope == ticket.scope &&
        epoch == ticket.epoch && op == ticket.op &&
        (ticket.kind != Kind.BENCH ||
            (routeEpoch == ticket.routeEpoch &&
                (mutableState.value.route as? MeasurementRoute.Result)?.setId == ticket.key))

    // A new boundary is obtained from the factory for every ticket.
    private fun boundary(current: MeasurementScope): MeasurementBoundary =
        if (current.isDemo) demoBoundaryFactory(current) else realBoundaryFactory(current)

    private companion object {
        // Each list response must report this page size, or loadSessions rejects it.
        const val PAGE_SIZE = 20
    }
}
