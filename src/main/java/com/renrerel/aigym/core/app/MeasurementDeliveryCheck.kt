/*
 * Checks pending measurement deliveries for the given context id, matched by string form.
 */
package com.renrerel.aigym.core.app

import com.renrerel.aigym.core.capture.CaptureRecoveryFeature

internal suspend fun hasMatchingMeasurementDelivery(
    recovery: CaptureRecoveryFeature,
    contextId: String,
): Boolean =
    recovery.pendingMeasurementDeliveries()
        .any { it.context.contextId.toString() == contextId }
