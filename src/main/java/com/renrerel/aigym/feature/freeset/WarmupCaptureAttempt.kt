/*
 * Holds one warmup capture attempt: two client UUIDs, an ordinal and a BigDecimal load.
 */
package com.renrerel.aigym.feature.freeset

import java.math.BigDecimal
import java.util.UUID

data class WarmupCaptureAttempt(
    val clientCaptureId: UUID,
    val clientSetId: UUID,
    val ordinal: Int,
    val loadKg: BigDecimal,
)
