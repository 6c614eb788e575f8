/*
 * Filters capture contexts: a null field places no constraint, and every field that is set must
 * match.
 */
package com.renrerel.aigym.core.capture

import java.util.UUID

data class CaptureQueueFilter(
    val sessionId: UUID? = null,
    val prescriptionId: UUID? = null,
    val ordinal: Int? = null,
    val purpose: CapturePurpose? = null,
) {
    /**
     * A filter with all fields null matches every context, and sessionId is compared against
     * contextId.
     */
    internal fun matches(context: CaptureContext): Boolean =
        (sessionId == null || context.contextId == sessionId) &&
            (prescriptionId == null || context.prescriptionId == prescriptionId) &&
            (ordinal == null || context.ordinal == ordinal) &&
            (purpose == null || context.purpose == purpose)
}
