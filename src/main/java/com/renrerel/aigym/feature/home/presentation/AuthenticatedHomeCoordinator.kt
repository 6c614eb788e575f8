/*
 * Works out which athlete a signed-in account acts as, then loads that athlete's home dashboard
 * and publishes the result through the state and resolvedScope flows. When the dashboard reports
 * no active program, it also loads the calibration context. Each run takes a Request stamped with
 * a fresh epoch under the lock. After every suspending call it checks both the session generation
 * and the request's currency, so a superseded run never overwrites newer state. Invalidation bumps
 * the epoch to silence in-flight runs. The offline pair builds a scope from a cached identity and
 * later revalidates that owner against the server.
 */
package com.renrerel.aigym.feature.home.presentation

import com.renrerel.aigym.core.athlete.AthleteGateway
import com.renrerel.aigym.core.athlete.AthleteStore
import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.network.SessionSnapshotProvider
import com.renrerel.aigym.core.network.UserRead
import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.core.session.SessionStore
import com.renrerel.aigym.core.session.VerifiedIdentity
import com.renrerel.aigym.core.session.VerifiedIdentityAuthority
import com.renrerel.aigym.feature.home.HomeStore
import com.renrerel.aigym.feature.home.context.CalibrationProjection
import com.renrerel.aigym.feature.home.context.CalibrationRead
import com.renrerel.aigym.feature.home.context.HomeContextStore
import com.renrerel.aigym.feature.home.context.SensorBindingResult
import com.renrerel.aigym.feature.home.context.safeProjection

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Without a verifiedIdentity authority, resolveOfflineCached always returns null and the online
 * path passes null into refreshVerifiedSelf.
 */
class AuthenticatedHomeCoordinator(
    private val sessions: SessionSnapshotProvider,
    private val athleteStore: AthleteStore,
    private val realAthletes: AthleteGateway,
    private val demoAthletes: AthleteGateway,
    private val homeStore: HomeStore,
    private val homeContextStore: HomeContextStore,
    private val verifiedIdentity: VerifiedIdentityAuthority? = null,
) : ScopeInvalidator {
    /**
     * Guards account, offlineOwner and requestEpoch, and every write to both flows, so a run's
     * currency check and its publish happen atomically.
     */
    private val lock = Any()
    private val _resolvedScope = MutableStateFlow<ResolvedScope?>(null)
    val resolvedScope: StateFlow<ResolvedScope?> = _resolvedScope.asStateFlow()
    private val _state = MutableStateFlow<State>(State.ResolvingAthlete)
    val state: StateFlow<State> = _state.asStateFlow()

    private var account: UserRead? = null
    private var offlineOwner: VerifiedIdentity? = null
    /**
     * Incremented by resolve, resolveOfflineCached and invalidateForSessionGeneration; a Request
     * remembers the value it was created with.
     */
    private var requestEpoch = 0L

    suspend fun resolve(signedInAccount: UserRead) {
        // The new epoch is claimed and the previous scope and state are cleared in one locked
        // step, so observers never see old results paired with the new account.
        val request = synchronized(lock) {
            account = signedInAccount
            offlineOwner = null
            Request(++requestEpoch, signedInAccount, null).also {
                _resolvedScope.value = null
                _state.value = State.ResolvingAthlete
            }
        }
        val authoritative = sessions.snapshot()
        // Bails out before any gateway call if the session or this run has already been superseded
        // while the snapshot was taken.
        if (!sessions.isCurrent(authoritative.generation) || !isCurrent(request)) return
        val generation = authoritative.generation
        try {
            // The demo path refreshes from the demo gateway and takes the store's selected
            // athlete, which may be null.
            val self = if (authoritative.isDemo) {
                athleteStore.refresh(demoAthletes, generation)
                if (!sessions.isCurrent(generation) || !isCurrent(request)) return
                athleteStore.selected.value
            } else {
                when (
                    val verified = athleteStore.refreshVerifiedSelf(
                        gateway = realAthletes,
                        sessionGeneration = generation,
                        accountId = signedInAccount.id,
                        verifiedIdentity = verifiedIdentity,
                    )
                ) {
                    is AthleteStore.VerifiedSelfResult.Verified -> verified.athlete
                    is AthleteStore.VerifiedSelfResult.Rejected -> {
                        // Rejections are shown only while still current; StaleScope deliberately
                        // publishes nothing, and every rejection ends the run.
                        if (sessions.isCurrent(generation) && isCurrent(request)) {
                            when (verified.reason) {
                                AthleteStore.Rejection.NoSelfAthlete ->
                                    publish(request, State.NoSelfAthlete)
                                AthleteStore.Rejection.AmbiguousSelfAthlete ->
                                    publish(request, State.DataUnavailable(false))
                                AthleteStore.Rejection.StaleScope -> Unit
                            }
                        }
                        return
                    }
                }
            }
            // Reached when the demo store has no selected athlete.
            if (self == null) {
                publish(request, State.NoSelfAthlete)
                return
            }
            val scope = ResolvedScope(
                accountId = signedInAccount.id,
                athleteId = self.id,
                sessionGeneration = authoritative.generation,
                isDemo = authoritative.isDemo,
            )
            // The scope is exposed before home data loads; if this run was superseded,
            // publishScope drops it and the currency check after load stops the run.
            publishScope(request, scope)
            // Configure must precede load so the store fetches for this account, athlete and
            // generation.
            homeStore.configure(scope.accountId, scope.athleteId, scope.sessionGeneration, scope.isDemo)
            homeStore.load()
            if (!sessions.isCurrent(generation) || !isCurrent(request)) return
            val home = homeStore.state.value
            // Only a Ready or OfflineCached dashboard with no program and reason
            // "NO_ACTIVE_VBT_PROGRAM" needs calibration context; every other state skips that
            // load.
            val context = if (requiresCalibrationContext(home)) {
                loadContext(request, scope)
            } else {
                ContextProjection.NotRequired
            }
            if (!sessions.isCurrent(generation) || !isCurrent(request)) return
            publish(request, State.Summary(home, context, scope))
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            if (sessions.isCurrent(generation)) {
                publish(request, State.DataUnavailable(retryable = true))
            }
        }
    }

    /**
     * Returns null if there is no authority, the session is demo, the generation differs or is
     * stale, no cached self exists, or the cached athlete differs from the identity's athlete.
     */
    suspend fun resolveOfflineCached(
        identity: VerifiedIdentity,
        sessionGeneration: Long,
    ): ResolvedScope? {
        val authority = verifiedIdentity ?: return null
        val snapshot = sessions.snapshot()
        if (snapshot.isDemo || snapshot.generation != sessionGeneration) return null
        if (!sessions.isCurrent(sessionGeneration)) return null
        val cachedAthleteId = athleteStore.resolveCachedSelf(
            authority = authority,
            accountId = identity.accountId,
            sessionGeneration = sessionGeneration,
        ) ?: return null
        if (cachedAthleteId != identity.athleteId) return null
        // Claims a new epoch for the offline owner and clears account, which makes retry a no-op;
        // state is set to retryable DataUnavailable because no home summary is loaded here.
        val request = synchronized(lock) {
            account = null
            offlineOwner = identity
            Request(
                epoch = ++requestEpoch,
                account = null,
                offlineOwner = identity,
            ).also {
                _resolvedScope.value = null
                _state.value = State.DataUnavailable(retryable = true)
            }
        }
        if (!sessions.isCurrent(sessionGeneration)) return null
        val scope = ResolvedScope(
            accountId = identity.accountId,
            athleteId = cachedAthleteId,
            sessionGeneration = sessionGeneration,
            isDemo = false,
            offlineCached = true,
        )
        // The scope is returned only if it was actually published, meaning no newer run or
        // invalidation intervened.
        return scope.takeIf { publishScope(request, it) }
    }

    /**
     * Checks online that the cached identity still matches the server's self athlete; it changes
     * neither the epoch nor the published state.
     */
    suspend fun verifyOfflineCachedOwner(
        account: UserRead,
        cached: VerifiedIdentity,
        sessionGeneration: Long,
    ): SessionStore.OfflineRevalidation {
        // A different account is rejected without any network call.
        if (account.id != cached.accountId) return SessionStore.OfflineRevalidation.Reject
        if (!sessions.isCurrent(sessionGeneration)) return SessionStore.OfflineRevalidation.Reject
        return try {
            // Verified only when the server's self athlete id equals the cached athlete id; a
            // different id or any rejection gives Reject.
            when (
                val result = athleteStore.refreshVerifiedSelf(
                    gateway = realAthletes,
                    sessionGeneration = sessionGeneration,
                    accountId = account.id,
                    verifiedIdentity = null,
                )
            ) {
                is AthleteStore.VerifiedSelfResult.Verified -> {
                    if (result.athlete.id == cached.athleteId) {
                        SessionStore.OfflineRevalidation.Verified
                    } else {
                        SessionStore.OfflineRevalidation.Reject
                    }
                }
                is AthleteStore.VerifiedSelfResult.Rejected ->
                    SessionStore.OfflineRevalidation.Reject
            }
        } catch (reason: ApiException) {
            // Transport failures keep the offline session; anything else propagates.
            if (reason.error is ApiError.Transport) {
                SessionStore.OfflineRevalidation.RetainOffline
            } else {
                throw reason
            }
        }
    }

    suspend fun retry() {
        // Repeats only an online resolve; after an offline resolve or an invalidation, account is
        // null and nothing happens.
        val current = synchronized(lock) { account } ?: return
        resolve(current)
    }

    /**
     * Bumping the epoch makes every in-flight run fail its isCurrent checks, so none of their
     * results are published.
     */
    override fun invalidateForSessionGeneration(generation: Long) {
        synchronized(lock) {
            requestEpoch += 1
            account = null
            offlineOwner = null
            _resolvedScope.value = null
            _state.value = State.ResolvingAthlete
        }
    }

    /**
     * Configures the context store with the same scope as the home store, then loads it; a
     * superseded run gets Unresolved(offline = false).
     */
    private suspend fun loadContext(
        request: Request,
        scope: ResolvedScope,
    ): ContextProjection {
        homeContextStore.configure(
            scope.accountId,
            scope.athleteId,
            scope.sessionGeneration,
            scope.isDemo,
        )
        homeContextStore.load()
        return if (sessions.isCurrent(scope.sessionGeneration) && isCurrent(request)) {
            // The offline flag comes from whether the home store ended in its OfflineCached state.
            homeContextStore.state.value.toProjection(
                homeStore.state.value is HomeStore.State.OfflineCached,
            )
        } else {
            ContextProjection.Unresolved(offline = false)
        }
    }

    /**
     * Ready keeps the home offline flag and OfflineCached forces offline; idle, loading,
     * unavailable and error all map to Unresolved.
     */
    private fun HomeContextStore.State.toProjection(homeOffline: Boolean): ContextProjection =
        when (this) {
            is HomeContextStore.State.Ready -> calibration.toProjection(binding, homeOffline)
            is HomeContextStore.State.OfflineCached -> calibration.toProjection(binding, offline = true)
            HomeContextStore.State.Idle,
            HomeContextStore.State.Loading,
            is HomeContextStore.State.Unavailable,
            is HomeContextStore.State.Error,
            -> ContextProjection.Unresolved(offline = homeOffline)
        }

    private fun CalibrationRead?.toProjection(
        binding: SensorBindingResult,
        offline: Boolean,
    ): ContextProjection {
        // Missing calibration means the user must pick a goal, but only online; offline it stays
        // Unresolved.
        if (this == null) {
            return if (offline) ContextProjection.Unresolved(offline = true) else ContextProjection.GoalSelection
        }
        // Only an Accepted safe projection is shown; anything else is Unresolved.
        val safe = safeProjection()
        if (safe !is CalibrationProjection.Accepted) {
            return ContextProjection.Unresolved(offline = offline)
        }
        // An unrecognised goal code yields Unresolved instead of a blank title.
        val title = safe.calibration.goal.toUiGoalTitle()
            ?: return ContextProjection.Unresolved(offline = offline)
        // Example: step states ELIGIBLE, ELIGIBLE and one other give eligibleSteps 2 and
        // totalSteps 3.
        return ContextProjection.Calibration(
            goalTitle = title,
            eligibleSteps = safe.calibration.steps.count { it.state == "ELIGIBLE" },
            totalSteps = safe.calibration.steps.size,
            sensorsBound = binding is SensorBindingResult.Bound,
            offline = offline,
        )
    }

    /**
     * Maps the three known goal codes to fixed Russian display titles; any other code returns
     * null.
     */
    private fun String.toUiGoalTitle(): String? = when (this) {
        "STRENGTH" -> "СИЛА · VL25"
        "HYPERTROPHY" -> "ГИПЕРТРОФИЯ · VL50"
        "STRENGTH_ENDURANCE" -> "ВЫНОСЛИВОСТЬ · VL50"
        else -> null
    }

    private fun requiresCalibrationContext(state: HomeStore.State): Boolean = when (state) {
        is HomeStore.State.Ready ->
            state.dashboard.program == null &&
                state.dashboard.unavailableReason == "NO_ACTIVE_VBT_PROGRAM"
        is HomeStore.State.OfflineCached ->
            state.dashboard.program == null &&
                state.dashboard.unavailableReason == "NO_ACTIVE_VBT_PROGRAM"
        else -> false
    }

    /**
     * Takes the lock itself; code already holding the lock uses isCurrentLocked. Account and owner
     * are compared with equals.
     */
    private fun isCurrent(request: Request): Boolean = synchronized(lock) {
        requestEpoch == request.epoch &&
            account == request.account &&
            offlineOwner == request.offlineOwner
    }

    /**
     * A stale request's value is silently dropped.
     */
    private fun publish(request: Request, value: State) {
        synchronized(lock) {
            if (isCurrentLocked(request)) _state.value = value
        }
    }

    private fun publishScope(request: Request, value: ResolvedScope): Boolean = synchronized(lock) {
        if (!isCurrentLocked(request)) {
            false
        } else {
            _resolvedScope.value = value
            true
        }
    }

    // Caller must hold lock.
    private fun isCurrentLocked(request: Request): Boolean =
        requestEpoch == request.epoch &&
            account == request.account &&
            offlineOwner == request.offlineOwner

    /**
     * offlineCached is true only for scopes built by resolveOfflineCached.
     */
    data class ResolvedScope(
        val accountId: String,
        val athleteId: String,
        val sessionGeneration: Long,
        val isDemo: Boolean,
        val offlineCached: Boolean = false,
    )

    /**
     * ResolvingAthlete is the initial and post-invalidation state; Summary carries the scope its
     * home data was loaded for.
     */
    sealed interface State {
        data object ResolvingAthlete : State
        data object NoSelfAthlete : State
        data class DataUnavailable(val retryable: Boolean) : State
        data class Summary(
            val home: HomeStore.State,
            val context: ContextProjection,
            val scope: ResolvedScope,
        ) : State
    }

    /**
     * NotRequired means the dashboard has a program or another reason, and GoalSelection means
     * online with no calibration yet.
     */
    sealed interface ContextProjection {
        data object NotRequired : ContextProjection
        data object GoalSelection : ContextProjection
        data class Calibration(
            val goalTitle: String,
            val eligibleSteps: Int,
            val totalSteps: Int,
            val sensorsBound: Boolean,
            val offline: Boolean,
        ) : ContextProjection
        data class Unresolved(val offline: Boolean) : ContextProjection
    }

    // Identifies one resolution run; results are published only while it is still the latest.
    private data class Request(
        val epoch: Long,
        val account: UserRead?,
        val offlineOwner: VerifiedIdentity?,
    )
}
