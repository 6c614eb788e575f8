/*
 * Holds one free-set attempt: its flow, capture and set UUIDs, a weight in kilograms as a
 * BigDecimal, the training linkage and the quickOnly flag.
 */
package com.renrerel.aigym.feature.freeset

import java.math.BigDecimal
import java.util.UUID

data class FreeSetAttempt(
    val flowId: UUID,
    val clientCaptureId: UUID,
    val clientSetId: UUID,
    val weightKg: BigDecimal,
    val linkage: FreeSetTrainingLinkage,
    val quickOnly: Boolean,
)
