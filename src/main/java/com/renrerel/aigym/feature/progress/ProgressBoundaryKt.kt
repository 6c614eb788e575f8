/*
 * Checks a decoded strength progress read and returns the same object, so it chains after
 * decoding; the first broken rule throws IllegalArgumentException. Ids must be canonical UUIDs and
 * timestamps offset date-times; milestone and profile checks run only when those are non-null.
 */
@file:JvmName("ProgressBoundaryKt")

package com.renrerel.aigym.feature.progress

import com.renrerel.aigym.feature.home.model.SoloVbtStrengthProgressRead
import java.time.OffsetDateTime
import java.util.Locale
import java.util.UUID

fun SoloVbtStrengthProgressRead.requireValidStrengthProgress(): SoloVbtStrengthProgressRead {
    require(contractVersion == "solo-vbt-strength-progress-v1")
    require(state in setOf("AVAILABLE", "UNAVAILABLE"))
    require(unavailableReason == null || unavailableReason == "NO_QUALIFYING_REP_MAX")
    estimates.forEach { e ->
        requireCanonicalUuid(e.id)
        requireCanonicalUuid(e.sourceSetId)
        // Reps 1 through 12 pass; 0 or 13 throws.
        require(e.completedReps in 1..12)
        require(e.declaredNearFailure)
        require(e.confidence in setOf("STANDARD", "LOWER"))
        requireOffsetDateTime(e.createdAt)
    }
    milestone?.let {
        requireCanonicalUuid(it.sourceEstimateId)
        require(it.revision >= 1)
    }
    profileEstimate?.let {
        require(it.observationCount >= 0)
        it.updatedAt?.let { value -> requireOffsetDateTime(value) }
    }
    return this
}

// Accepts a 36-character UUID whose parsed form matches the value ignoring case.
private fun requireCanonicalUuid(value: String) {
    require(
        value.length == 36 &&
            runCatching { UUID.fromString(value).toString() == value.lowercase(Locale.ROOT) }.getOrDefault(false)
    )
}

private fun requireOffsetDateTime(value: String) {
    // A timestamp lacking an offset, such as a local date-time, fails parsing and so fails
    // require.
    require(runCatching { OffsetDateTime.parse(value) }.isSuccess)
}
