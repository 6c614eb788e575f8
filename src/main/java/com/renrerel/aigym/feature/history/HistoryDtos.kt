/*
 * Checks decoded history and bench-analysis responses before use, with require throwing
 * IllegalArgumentException at the first field that breaks the contract. The page, workout-detail
 * and bench-analysis checks verify the contract version and return the same object, so they can be
 * chained straight after decoding. The detail and analysis checks also demand that the returned id
 * equals the requested one. Each check descends into nested cards, exercises, sets, reps and
 * metrics, matching enumerated string fields against fixed sets.
 */
package com.renrerel.aigym.feature.history

import java.time.OffsetDateTime
import java.util.UUID

fun HistoryPageRead.requireValid(): HistoryPageRead {
    require(contractVersion == "solo-mvp-parallel-v1")
    items.forEach { it.requireValid() }
    return this
}

fun HistoryCardRead.requireValid() {
    require(workoutId.isUuid())
    require(status in setOf("COMPLETED", "UPLOAD_PENDING"))
    // A null completion time is allowed; only a present value must parse as an ISO-8601 offset
    // date-time.
    completedAt?.requireIso()
    exerciseSummaries.forEach { it.requireValid() }
}

fun WorkoutDetailRead.requireValid(expected: String): WorkoutDetailRead {
    require(workoutId.isUuid() && expected.isUuid())
    // Comparing against expected rejects a response for a different workout than the one
    // requested.
    require(contractVersion == "solo-mvp-parallel-v1" && workoutId == expected)
    require(status in setOf("COMPLETED", "UPLOAD_PENDING"))
    completedAt?.requireIso()
    exercises.forEach { it.requireValid() }
    benchAnalysisSetIds.forEach { require(it.isUuid()) }
    return this
}

fun ExerciseSummaryRead.requireValid() {
    require(contextId.isUuid())
    require(exercise in soloExercises)
    sets.forEach { it.requireValid() }
}

fun HistorySetRead.requireValid() {
    require(setId.isUuid())
    require(status in setOf("GOOD", "ACCEPTABLE", "BAD"))
}

fun BenchAnalysisRead.requireValid(expected: String): BenchAnalysisRead {
    require(setId.isUuid() && expected.isUuid())
    require(contractVersion == "solo-mvp-parallel-v1" && setId == expected)
    require(exercise in soloExercises)
    require(applicability in setOf("APPLICABLE", "NOT_APPLICABLE", "INSUFFICIENT_EVIDENCE"))
    (stages.orEmpty() + sides.orEmpty() + listOfNotNull(trajectory)).forEach { finding ->
        finding.repNumbers.forEach { require(it > 0) }
    }
    reps.forEach { it.requireValid() }
    return this
}

private fun BenchRepRead.requireValid() {
    require(repNumber > 0)
    // Metric values themselves are not range-checked here; only each metric's availability label
    // is validated.
    listOf(meanConcentricVelocityMps, romM, eccentricDurationS).forEach { it.requireValid() }
    require(stickingRegion == null || stickingRegion in knownSegments)
    segmentVelocities.forEach { it.requireValid() }
    segmentTilts.forEach { it.requireValid() }
}

private fun BenchMetricRead.requireValid() {
    require(availability in knownAvailabilities)
}

private fun BenchSegmentVelocityRead.requireValid() {
    require(segment in knownSegments && availability in knownAvailabilities)
}

private fun BenchSegmentTiltRead.requireValid() {
    require(segment in knownSegments && availability in knownAvailabilities)
    require(lowerSide == null || lowerSide in knownSides)
}

private fun String.requireIso() {
    // A value without a zone offset, such as a bare local date-time, fails to parse and is
    // rejected.
    require(runCatching { OffsetDateTime.parse(this) }.isSuccess)
}

// Accepts only the canonical lower-case 36-character UUID form.
private fun String.isUuid(): Boolean = length == 36 &&
    runCatching { UUID.fromString(this).toString() == lowercase() }
        .getOrDefault(false)

private val soloExercises = setOf("BENCH_PRESS", "SQUAT", "DEADLIFT")
private val knownAvailabilities = setOf("AVAILABLE", "UNAVAILABLE")
private val knownSegments = setOf("LOWER", "MIDDLE", "UPPER")
private val knownSides = setOf("LEFT", "RIGHT")
