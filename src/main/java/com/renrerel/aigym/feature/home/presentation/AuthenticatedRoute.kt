/*
 * Defines a closed set of route values: destinations without arguments are singleton data objects,
 * and those needing context carry it as data-class fields. Because the interface is sealed, a
 * `when` over it can be exhaustive, and routes compare by value.
 */
package com.renrerel.aigym.feature.home.presentation

import com.renrerel.aigym.feature.freeset.FreeSetTrainingLinkage
import com.renrerel.aigym.feature.goal.Goal
import com.renrerel.aigym.feature.goal.GoalStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import com.renrerel.aigym.feature.program.SoloVbtWorkPrescriptionRead
import com.renrerel.aigym.feature.programcreation.ProgramCreationScope
import java.util.UUID

internal sealed interface AuthenticatedRoute {
    data object Access : AuthenticatedRoute
    /**
     * `legacy` defaults to false, so callers that omit it get the non-legacy form of the route.
     */
    data class Training(
        val scope: ProgramScope,
        val legacy: Boolean = false,
    ) : AuthenticatedRoute
    /**
     * `quickOnly` has no default, so every caller building this route must choose it explicitly.
     */
    data class FreeSet(
        val scope: ProgramScope,
        val linkage: FreeSetTrainingLinkage,
        val quickOnly: Boolean,
    ) : AuthenticatedRoute
    data object LiveRecording : AuthenticatedRoute
    data object Sensors : AuthenticatedRoute
    data object Summary : AuthenticatedRoute
    /**
     * `preselectedGoal` may be null.
     */
    data class GoalSelection(
        val scope: GoalStore.Scope,
        val preselectedGoal: Goal?,
    ) : AuthenticatedRoute
    data class ProgramCreation(val scope: ProgramCreationScope) : AuthenticatedRoute
    data class Program(val scope: ProgramScope) : AuthenticatedRoute
    /**
     * Unlike `Program`, this route needs both an execution and a prescription besides the scope.
     */
    data class Warmup(
        val scope: ProgramScope,
        val execution: SoloVbtSessionExecutionRead,
        val prescription: SoloVbtWorkPrescriptionRead,
    ) : AuthenticatedRoute
    data object Profile : AuthenticatedRoute
    data object PersonalData : AuthenticatedRoute
    data object Measurements : AuthenticatedRoute
    data object Calendar : AuthenticatedRoute
    data class WorkoutDetail(val workoutId: UUID) : AuthenticatedRoute
    /**
     * Two `Pending` routes with the same title are equal.
     */
    data class Pending(val title: String) : AuthenticatedRoute
}
