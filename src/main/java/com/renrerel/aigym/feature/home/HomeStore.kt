/*
 * Loads a solo VBT dashboard for one configured account and athlete scope and publishes each step
 * of that work through a StateFlow. Callers configure a scope first, then call load. Load fetches
 * capabilities and checks them against pinned contract versions and allowed values, then does the
 * same with the dashboard, and finally publishes Ready and caches the result for that scope.
 * Scope, epoch, cache and state are only changed under one lock. Each configure, load or
 * invalidation bumps the epoch, so commit discards results from older loads that are still in
 * flight.
 */
package com.renrerel.aigym.feature.home

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.feature.home.data.HomeApi
import com.renrerel.aigym.feature.home.model.SoloCapabilitiesRead
import com.renrerel.aigym.feature.home.model.SoloVbtDashboardRead
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HomeStore(
    private val apiForScope: (Scope) -> HomeApi,
) : ScopeInvalidator {
    /**
     * Wraps a single HomeApi so the same instance serves every scope.
     */
    constructor(api: HomeApi) : this({ api })

    /**
     * Serves as the cache key and as the scope compared in commit. Scopes that differ only in
     * sessionGeneration or isDemo are separate keys, so their cached dashboards never mix.
     */
    data class Scope(
        val accountId: String,
        val athleteId: String,
        val sessionGeneration: Long,
        val isDemo: Boolean,
    )

    sealed interface UnavailableReason {
        data object CapabilityUnavailable : UnavailableReason
        data object UnsupportedCapabilityVersion : UnavailableReason
        data object UnknownCapabilityValue : UnavailableReason
        data object UnsupportedDashboardVersion : UnavailableReason
        data object UnknownDashboardValue : UnavailableReason
        data object InvalidDashboardProjection : UnavailableReason
    }

    sealed interface State {
        data object Idle : State
        data object Loading : State
        data class Ready(val dashboard: SoloVbtDashboardRead) : State
        data class OfflineCached(val dashboard: SoloVbtDashboardRead) : State
        data class Unavailable(val reason: UnavailableReason) : State
        data class Error(val retryable: Boolean) : State
    }

    /**
     * Captures the scope and epoch at the moment load starts, so commit can later tell whether
     * that load is still the latest.
     */
    private data class Request(val scope: Scope, val epoch: Long)

    private val lock = Any()
    private val cache = mutableMapOf<Scope, SoloVbtDashboardRead>()
    private val mutableState = MutableStateFlow<State>(State.Idle)
    private var scope: Scope? = null
    /**
     * Goes up by one on each configure, invalidation and load. Any request holding an older value
     * is treated as superseded.
     */
    private var epoch = 0L
    val state: StateFlow<State> = mutableState.asStateFlow()

    fun configure(
        accountId: String,
        athleteId: String,
        sessionGeneration: Long,
        isDemo: Boolean = false,
    ) {
        // The cache is kept here, but the epoch bump means a load already running loses its
        // commit, even if the same scope is configured again.
        synchronized(lock) {
            epoch += 1
            scope = Scope(accountId, athleteId, sessionGeneration, isDemo)
            mutableState.value = State.Idle
        }
    }

    /**
     * Clears the scope and the whole cache. After this, load does nothing until configure is
     * called again.
     */
    override fun invalidateForSessionGeneration(generation: Long) {
        synchronized(lock) {
            epoch += 1
            scope = null
            cache.clear()
            mutableState.value = State.Idle
        }
    }

    suspend fun load() {
        val request = synchronized(lock) {
            // Returning from inside synchronized leaves load entirely when no scope is set, and
            // the state stays as it was.
            val selected = scope ?: return
            epoch += 1
            Request(selected, epoch).also { mutableState.value = State.Loading }
        }
        try {
            val api = apiForScope(request.scope)
            val capabilities = api.capabilities()
            // When the capabilities gate fails, the dashboard is never requested.
            capabilityGate(capabilities)?.let { reason ->
                commit(request) { State.Unavailable(reason) }
                return
            }
            val dashboard = api.dashboard(
                request.scope.athleteId,
                request.scope.sessionGeneration,
            )
            dashboardGate(dashboard)?.let { reason ->
                commit(request) { State.Unavailable(reason) }
                return
            }
            // The cache is written inside commit, so a superseded request cannot store its
            // dashboard.
            commit(request) {
                cache[request.scope] = dashboard
                State.Ready(dashboard)
            }
        } catch (error: ApiException) {
            // Only ApiException is handled here. A Transport error for a scope with a cached
            // dashboard yields OfflineCached with that dashboard. A Transport error without a
            // cached dashboard yields a retryable Error. Any other ApiError kind yields a
            // non-retryable Error.
            commit(request) {
                if (error.error is ApiError.Transport) {
                    cache[request.scope]?.let(State::OfflineCached)
                        ?: State.Error(retryable = true)
                } else {
                    State.Error(retryable = false)
                }
            }
        }
    }

    // Drops results of requests superseded by a newer configure, load or invalidation.
    private fun commit(request: Request, next: () -> State) {
        synchronized(lock) {
            // Both the epoch and the scope must still match; otherwise next is never evaluated.
            if (epoch != request.epoch || scope != request.scope) return
            mutableState.value = next()
        }
    }

    /**
     * Returns the first failing reason in a fixed order: version mismatches, then unknown values,
     * then UNAVAILABLE handling, then AVAILABLE consistency. A null result means the capability is
     * usable.
     */
    private fun capabilityGate(value: SoloCapabilitiesRead): UnavailableReason? {
        val capability = value.vbt
        if (
            value.contractVersion != capabilitiesVersion ||
            capability.capabilityVersion != capabilityVersion ||
            capability.calibrationContractVersion != calibrationVersion ||
            capability.calibrationPolicyVersion != calibrationPolicyVersion ||
            capability.goalPolicyVersion != programPolicyVersion ||
            capability.programContractVersion != programVersion ||
            capability.programPolicyVersion != programPolicyVersion ||
            capability.executionContractVersion != executionVersion ||
            capability.executionPolicyVersion != executionPolicyVersion ||
            capability.strengthProgressContractVersion != strengthVersion ||
            capability.dashboardContractVersion != dashboardVersion ||
            capability.dashboardPolicyVersion != dashboardPolicyVersion
        ) return UnavailableReason.UnsupportedCapabilityVersion
        // A null exercise passes this check so an UNAVAILABLE capability may omit it. The check at
        // 152 still requires BENCH_PRESS once the state is AVAILABLE.
        if (capability.state !in availability || capability.exercise !in setOf("BENCH_PRESS", null)) {
            return UnavailableReason.UnknownCapabilityValue
        }
        if (capability.supportedGoals.any { it !in vbtGoals }) {
            return UnavailableReason.UnknownCapabilityValue
        }
        if (capability.measurementLimitation != limitation) {
            return UnavailableReason.UnknownCapabilityValue
        }
        // For example, UNAVAILABLE with VBT_RELEASE_NOT_AVAILABLE gives CapabilityUnavailable. Any
        // other reason, including null, gives UnknownCapabilityValue.
        if (capability.state == "UNAVAILABLE") {
            return if (capability.unavailableReason == "VBT_RELEASE_NOT_AVAILABLE") {
                UnavailableReason.CapabilityUnavailable
            } else {
                UnavailableReason.UnknownCapabilityValue
            }
        }
        // At this point the state is AVAILABLE. A missing exercise or a leftover unavailableReason
        // counts as an inconsistent projection.
        if (capability.exercise != "BENCH_PRESS" || capability.unavailableReason != null) {
            return UnavailableReason.InvalidDashboardProjection
        }
        return null
    }

    /**
     * Checks the dashboard the same way as the capabilities. It returns the first failing reason,
     * or null if the dashboard can be shown.
     */
    private fun dashboardGate(value: SoloVbtDashboardRead): UnavailableReason? {
        if (value.contractVersion != dashboardVersion) {
            return UnavailableReason.UnsupportedDashboardVersion
        }
        if (value.state !in availability) return UnavailableReason.UnknownDashboardValue
        // UNAVAILABLE is accepted only with NO_ACTIVE_VBT_PROGRAM. An AVAILABLE dashboard carrying
        // a reason is reported as InvalidDashboardProjection, not as an unknown value.
        if (value.state == "UNAVAILABLE" && value.unavailableReason != "NO_ACTIVE_VBT_PROGRAM") {
            return UnavailableReason.UnknownDashboardValue
        }
        if (value.state == "AVAILABLE" && value.unavailableReason != null) {
            return UnavailableReason.InvalidDashboardProjection
        }
        val program = value.program
        // The program is optional and is only checked when present.
        if (
            program != null &&
            (program.contractVersion != programVersion ||
                program.state !in programStates ||
                program.goal !in vbtGoals)
        ) return UnavailableReason.UnknownDashboardValue
        val readiness = value.readiness
        // Null is in readinessReasons, so an absent reason passes. Readiness state and reason are
        // not checked against each other here.
        if (
            readiness.state !in availability ||
            readiness.unavailableReason !in readinessReasons
        ) return UnavailableReason.UnknownDashboardValue
        val facts = readiness.facts
        // Both facts and status may be null. Only a present status must be a known value.
        if (
            facts != null &&
            facts.status != null &&
            facts.status !in readinessStatuses
        ) return UnavailableReason.UnknownDashboardValue
        val progress = value.strengthProgress
        if (
            progress.contractVersion != strengthVersion ||
            progress.state !in availability ||
            progress.unavailableReason !in progressReasons
        ) return UnavailableReason.UnknownDashboardValue
        // A single estimate with an unlisted confidence rejects the whole dashboard. An empty
        // estimates list passes.
        if (progress.estimates.any { it.confidence !in confidence }) {
            return UnavailableReason.UnknownDashboardValue
        }
        return null
    }

    /**
     * The gates compare these values by exact string equality, so the server must send them
     * unchanged or the home screen becomes Unavailable.
     */
    private companion object {
        const val capabilitiesVersion = "solo-mvp-parallel-v1"
        const val capabilityVersion = "solo-vbt-release-v1"
        const val calibrationVersion = "solo-vbt-calibration-v1"
        const val calibrationPolicyVersion = "solo-vbt-calibration/v2"
        const val programVersion = "solo-vbt-program-v2-calibrated-prerequisite"
        const val programPolicyVersion = "solo-vbt-bench/v2-calibrated-prerequisite"
        const val executionVersion = "solo-vbt-execution-v1"
        const val executionPolicyVersion = "solo-vbt-execution/v1"
        const val strengthVersion = "solo-vbt-strength-progress-v1"
        const val dashboardVersion = "solo-vbt-dashboard-v1"
        const val dashboardPolicyVersion = "solo-vbt-schedule-readiness/v1"
        const val limitation =
            "PILOT_EXPERIMENTAL_MCV_NO_REFERENCE_VALIDATION_OR_GENERALIZED_BIOMECHANICS_CLAIMS"
        /**
         * Also used by the readiness and strength progress checks, so every state field must be
         * one of these two values.
         */
        val availability = setOf("AVAILABLE", "UNAVAILABLE")
        val vbtGoals = setOf("STRENGTH", "HYPERTROPHY", "STRENGTH_ENDURANCE")
        val programStates = setOf("ACTIVE", "PAUSED")
        val readinessStatuses = setOf("RECOVERING", "OPTIMAL", "OVERDUE")
        /**
         * Including null lets a missing reason pass the membership test.
         */
        val readinessReasons = setOf(
            null,
            "NO_QUALIFYING_COMPLETED_VBT_SESSION",
            "VBT_READINESS_SOURCE_INVALID",
        )
        val progressReasons = setOf(null, "NO_QUALIFYING_REP_MAX")
        val confidence = setOf("STANDARD", "LOWER")
    }
}
