/*
 * Declares four suspend operations on a rep-max attempt (start, review, confirm, discard), each
 * taking the athlete and an expected session generation. It also defines the checks for outgoing
 * requests and incoming responses. Request checks are internal. Response checks are public and
 * return their receiver so they can be chained. Every failed check throws
 * IllegalArgumentException.
 */
package com.renrerel.aigym.feature.progress.repmax

import com.renrerel.aigym.feature.home.model.SoloVbtStrengthEstimateRead
import com.renrerel.aigym.feature.home.model.SoloVbtStrengthMilestoneRead
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json

interface RepMaxBoundary {
    suspend fun start(
        athleteId: String,
        request: RepMaxAttemptStartCreate,
        expectedSessionGeneration: Long,
    ): RepMaxAttemptRead

    suspend fun review(
        athleteId: String,
        attemptId: String,
        expectedSessionGeneration: Long,
    ): RepMaxAttemptRead

    suspend fun confirm(
        athleteId: String,
        attemptId: String,
        request: RepMaxAttemptConfirmCreate,
        expectedSessionGeneration: Long,
    ): RepMaxAttemptConfirmRead

    suspend fun discard(
        athleteId: String,
        attemptId: String,
        request: RepMaxAttemptDiscardCreate,
        expectedSessionGeneration: Long,
    ): RepMaxAttemptRead
}

internal fun RepMaxAttemptStartCreate.requireValid() {
    // Load must be in (0, 1000]. Comparison ignores scale, so 1000.00 passes while 0 and 1000.01
    // throw.
    require(loadKg > BigDecimal.ZERO && loadKg <= BigDecimal("1000"))
    idempotencyKey.requireCanonicalUuid()
}

internal fun RepMaxAttemptConfirmCreate.requireValid() {
    require(expectedRevision >= 1)
    // Confirming is refused unless near failure was declared; false throws.
    require(declaredNearFailure)
    confirmedReps.requireNullableReps()
    idempotencyKey.requireCanonicalUuid()
}

internal fun RepMaxAttemptDiscardCreate.requireValid() {
    require(expectedRevision >= 1)
    idempotencyKey.requireCanonicalUuid()
}

/**
 * When expectedAttemptId is given, the id must equal it ignoring case; null skips that check.
 */
fun RepMaxAttemptRead.requireValid(
    expectedAttemptId: String? = null,
): RepMaxAttemptRead {
    id.requireCanonicalUuid()
    expectedAttemptId?.let { require(id.equals(it, ignoreCase = true)) }
    require(revision >= 1)
    detectedReps.requireNullableReps()
    confirmedReps.requireNullableReps()
    sourceSetId?.requireCanonicalUuid()
    // The binding must point back at this same attempt, so a response bound to a different attempt
    // id is rejected.
    uploadBinding.requireMatches(attemptId = id)
    return this
}

fun RepMaxAttemptConfirmRead.requireValid(expectedAttemptId: String): RepMaxAttemptConfirmRead {
    id.requireCanonicalUuid()
    require(id.equals(expectedAttemptId, ignoreCase = true))
    // A confirm response must already report CONFIRMED.
    require(status == RepMaxAttemptStatus.CONFIRMED)
    require(revision >= 1)
    detectedReps.requireNullableReps()
    confirmedReps.requireNullableReps()
    sourceSetId?.requireCanonicalUuid()
    uploadBinding.requireMatches(attemptId = id)
    estimate.requireValidStrengthEstimate()
    milestone.requireValidStrengthMilestone()
    priorPersonalBestDate?.requireOffsetDateTime()
    return this
}

private fun RepMaxAttemptUploadBindingRead.requireMatches(attemptId: String) {
    vbtRepMaxAttemptId.requireCanonicalUuid()
    require(vbtRepMaxAttemptId.equals(attemptId, ignoreCase = true))
}

private fun SoloVbtStrengthEstimateRead.requireValidStrengthEstimate() {
    id.requireCanonicalUuid()
    sourceSetId.requireCanonicalUuid()
    require(completedReps in 1..12)
    require(declaredNearFailure)
    // Confidence must match one of these two strings exactly, including case.
    require(confidence in setOf("STANDARD", "LOWER"))
    createdAt.requireOffsetDateTime()
}

private fun SoloVbtStrengthMilestoneRead.requireValidStrengthMilestone() {
    sourceEstimateId.requireCanonicalUuid()
    require(revision >= 1)
}

/**
 * Null passes; a count must be 1 to 12, so 0 or 13 throws.
 */
private fun Int?.requireNullableReps() {
    if (this != null) require(this in 1..12)
}

// Accepts only the lowercase 36-character form that UUID.toString() would produce (case-insensitively).
private fun String.requireCanonicalUuid() {
    // Comparing the round-tripped text rejects forms the parser tolerates but would not print
    // back, such as short hex groups.
    val parsed = try {
        if (length == 36) UUID.fromString(this).toString() == lowercase(Locale.ROOT) else false
    } catch (_: Throwable) {
        false
    }
    require(parsed)
}

private fun String.requireOffsetDateTime() {
    try {
        // A timestamp without an offset fails here and is rethrown with the same message require
        // uses.
        OffsetDateTime.parse(this)
    } catch (_: Throwable) {
        throw IllegalArgumentException("Failed requirement.")
    }
}

private const val JSON_CONTENT_TYPE: String = "application/json"

internal val repMaxJson: Json =
    Json {
        // Null properties are omitted from output, and properties still at their default value are
        // not written.
        explicitNulls = false
        encodeDefaults = false
    }
