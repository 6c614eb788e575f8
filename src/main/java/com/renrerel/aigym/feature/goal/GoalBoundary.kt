/*
 * Declares the goal boundary contract and goalLoadFrom, which turns a capabilities read and a
 * dashboard read into a GoalLoad. goalLoadFrom requires exact contract and policy version strings,
 * an available bench-press VBT capability, and a distinct, non-empty list of supported goals. It
 * also checks that the dashboard matches one of two program shapes and that its readiness and
 * strength-progress fields hold known values. Every failed check, including an unknown goal name,
 * comes out as ApiException with InvalidResponse.
 */
package com.renrerel.aigym.feature.goal

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.feature.home.model.SoloCapabilitiesRead
import com.renrerel.aigym.feature.home.model.SoloVbtDashboardRead

/**
 * Two boundaries, not a generic state fetch. `load` reads the capabilities plus
 * the current dashboard; `restart` starts a new program from [GoalRestartRequest].
 */
interface GoalBoundary {
    /** Reads capabilities + current dashboard. Throws ApiException. */
    suspend fun load(
        athleteId: String,
        expectedSessionGeneration: Long,
    ): GoalLoad

    /**
     * Starts a new program from [request] and returns the resulting
     * [GoalRestartRead]. Throws ApiException.
     */
    suspend fun restart(
        athleteId: String,
        request: GoalRestartRequest,
        expectedSessionGeneration: Long,
    ): GoalRestartRead
}

// ─────────────────────────────────────────────────────────────────────────────
// Capability validation (fail-closed)
// ─────────────────────────────────────────────────────────────────────────────

/**
 * A failed postcondition means the capabilities/dashboard set cannot be trusted to gate the
 * goal selector or program creation, so fail closed rather than guess.
 */
internal fun goalLoadFrom(
    capabilities: SoloCapabilitiesRead,
    dashboard: SoloVbtDashboardRead,
): GoalLoad {
    // require and Goal.valueOf both throw IllegalArgumentException, so this one catch covers
    // failed checks and unknown enum names alike.
    try {
        val vbt = capabilities.vbt
        require(capabilities.contractVersion == "solo-mvp-parallel-v1")
        require(vbt.capabilityVersion == "solo-vbt-release-v1")
        require(vbt.calibrationContractVersion == "solo-vbt-calibration-v1")
        require(vbt.calibrationPolicyVersion == "solo-vbt-calibration/v2")
        require(vbt.goalPolicyVersion == "solo-vbt-bench/v2-calibrated-prerequisite")
        require(vbt.programContractVersion == "solo-vbt-program-v2-calibrated-prerequisite")
        require(vbt.programPolicyVersion == "solo-vbt-bench/v2-calibrated-prerequisite")
        require(vbt.executionContractVersion == "solo-vbt-execution-v1")
        require(vbt.executionPolicyVersion == "solo-vbt-execution/v1")
        require(vbt.strengthProgressContractVersion == "solo-vbt-strength-progress-v1")
        require(vbt.dashboardContractVersion == "solo-vbt-dashboard-v1")
        require(vbt.dashboardPolicyVersion == "solo-vbt-schedule-readiness/v1")
        require(vbt.state == "AVAILABLE" && vbt.exercise == "BENCH_PRESS" && vbt.unavailableReason == null)
        require(vbt.measurementLimitation == "PILOT_EXPERIMENTAL_MCV_NO_REFERENCE_VALIDATION_OR_GENERALIZED_BIOMECHANICS_CLAIMS")
        // valueOf throws for any name outside Goal, so one unknown server goal fails the whole
        // load.
        val supportedGoals = vbt.supportedGoals.map(Goal::valueOf)
        // Example: an empty list fails, and so does [STRENGTH, STRENGTH], because its distinct
        // size of 1 differs from its size of 2.
        require(supportedGoals.isNotEmpty() && supportedGoals.distinct().size == supportedGoals.size)
        require(dashboard.contractVersion == "solo-vbt-dashboard-v1")
        // Only two dashboard shapes pass. AVAILABLE needs a program and no reason but places no
        // limit on nextSession. UNAVAILABLE needs the no-program reason with program and
        // nextSession both null.
        require(
            (dashboard.state == "AVAILABLE" && dashboard.unavailableReason == null && dashboard.program != null) ||
                (
                    dashboard.state == "UNAVAILABLE" &&
                        dashboard.unavailableReason == "NO_ACTIVE_VBT_PROGRAM" &&
                        dashboard.program == null &&
                        dashboard.nextSession == null
                ),
        )
        dashboard.program?.let { program ->
            require(
                program.contractVersion == "solo-vbt-program-v2-calibrated-prerequisite" &&
                    program.state in setOf("ACTIVE", "PAUSED"),
            )
            // The result is discarded. The call only checks the goal name, which guarantees that
            // the valueOf below cannot fail.
            Goal.valueOf(program.goal)
        }
        require(dashboard.readiness.state in setOf("AVAILABLE", "UNAVAILABLE"))
        require(dashboard.readiness.unavailableReason in setOf(null, "NO_QUALIFYING_COMPLETED_VBT_SESSION", "VBT_READINESS_SOURCE_INVALID"))
        // status is checked only when both facts and status are present.
        dashboard.readiness.facts?.status?.let { status -> require(status in setOf("RECOVERING", "OPTIMAL", "OVERDUE")) }
        require(dashboard.strengthProgress.contractVersion == "solo-vbt-strength-progress-v1")
        require(dashboard.strengthProgress.state in setOf("AVAILABLE", "UNAVAILABLE"))
        require(dashboard.strengthProgress.unavailableReason in setOf(null, "NO_QUALIFYING_REP_MAX"))
        // An empty estimates list passes.
        dashboard.strengthProgress.estimates.forEach { estimate ->
            require(estimate.confidence in setOf("STANDARD", "LOWER"))
        }
        // The supported goals are returned in server order. currentGoal is null when no program is
        // active.
        val known = supportedGoals
        val current = dashboard.program?.goal?.let { Goal.valueOf(it) }
        return GoalLoad(supportedGoals = known, currentGoal = current)
    } catch (_: IllegalArgumentException) {
        // Only IllegalArgumentException is converted here; any other exception type propagates
        // unchanged.
        throw ApiException(ApiError.InvalidResponse(null))
    }
}
