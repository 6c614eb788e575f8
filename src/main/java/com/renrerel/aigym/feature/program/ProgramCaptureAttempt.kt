/*
 * Holds one capture attempt as an immutable value; as a data class, attempts compare equal only
 * when every field matches.
 */
package com.renrerel.aigym.feature.program

import java.util.UUID

data class ProgramCaptureAttempt(
    val ownerAccountId: String,
    val ownerAthleteId: String,
    val generation: Long,
    val sessionId: String,
    val prescriptionId: String,
    val ordinal: Int,
    val weight: String,
    val revision: Int,
    val advanceIdempotencyKey: UUID,
    val clientCaptureId: UUID,
    val clientSetId: UUID,
)
