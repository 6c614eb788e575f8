/*
 * Runs the outbox retry for a non-null scope, then bumps the recovery counter, ignoring the
 * Boolean result.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.runtime.MutableIntState
import com.renrerel.aigym.feature.measurement.MeasurementScope

internal suspend fun retryOutboxThenBumpNonce(
    retryOutbox: suspend (MeasurementScope) -> Boolean,
    scope: MeasurementScope?,
    recoveryNonce: MutableIntState
) {
    // A null scope throws here, so the counter is not bumped.
    retryOutbox(requireNotNull(scope))
    recoveryNonce.intValue += 1
}
