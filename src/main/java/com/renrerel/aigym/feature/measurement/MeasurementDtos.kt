/*
 * Validates measurement responses read from the server: ids must be canonical UUID strings,
 * timestamps must parse as Instant, numbers must be finite and counts non-negative, and ids must
 * be unique. Each requireValid throws IllegalArgumentException through require on the first
 * failure and otherwise returns its receiver. Page checks cascade into sessions, and session
 * checks into sets.
 */
package com.renrerel.aigym.feature.measurement

import java.time.Instant
import java.util.UUID

/**
 * True only when value round-trips through UUID.fromString unchanged apart from letter case, so
 * short forms that the parser pads fail; a parse error yields null, which never equals value.
 */
internal fun canonicalMeasurementUuid(value: String): Boolean = runCatching {
    UUID.fromString(value).toString()
}.getOrNull().equals(value, ignoreCase = true)

internal fun MeasurementSessionPageRead.requireValid(
    expectedAthleteId: String,
): MeasurementSessionPageRead {
    // pageSize runs from 1 to 50 and bounds the item count, while total may be 0.
    require(page >= 1 && pageSize in 1..50 && total >= 0)
    require(items.size <= pageSize)
    items.forEach { it.requireValid(expectedAthleteId) }
    require(items.map { it.id }.distinct().size == items.size)
    return this
}

internal fun MeasurementSessionRead.requireValid(
    expectedAthleteId: String,
): MeasurementSessionRead {
    require(canonicalMeasurementUuid(id) && canonicalMeasurementUuid(workoutId))
    require(canonicalMeasurementUuid(athleteId) && athleteId == expectedAthleteId)
    require(canonicalMeasurementUuid(clientSessionId))
    require(name.isNotBlank() && status in setOf("ACTIVE", "COMPLETED"))
    requireMeasurementInstant(startedAt)
    finishedAt?.let(::requireMeasurementInstant)
    require(setCount >= 0 && totalReps >= 0 && totalTonnageKg.isFinite())
    sets.forEach { it.requireValid() }
    require(sets.map { it.setId }.distinct().size == sets.size)
    return this
}

internal fun MeasurementSetRead.requireValid(): MeasurementSetRead {
    require(canonicalMeasurementUuid(setId) && exerciseType in MeasurementExercise.entries.map { it.name })
    require(weightKg.isFinite() && repCount >= 0)
    requireMeasurementInstant(createdAt)
    require(meanVelocityMps?.isFinite() ?: true)
    require(velocityLossPct?.isFinite() ?: true)
    require(repVelocitiesMps.all { it == null || it.isFinite() })
    return this
}

private fun requireMeasurementInstant(value: String) {
    require(runCatching { Instant.parse(value) }.isSuccess) { "invalid timestamp" }
}
