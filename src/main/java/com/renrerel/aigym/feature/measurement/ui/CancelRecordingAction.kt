/*
 * Cancels the active capture, logs a measurement_cancel action when a scope is present, and on
 * failure sets a fixed error message and calls onShowSession. On every exit the busy flag is
 * cleared and the lookup counter advances.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.observability.ClientObservability
import com.renrerel.aigym.feature.measurement.MeasurementScope
import java.util.concurrent.CancellationException

internal suspend fun cancelRecordingAction(
    scope: MeasurementScope?,
    real: RealCaptureFeature,
    observability: ClientObservability,
    onShowSession: () -> Unit,
    actionError: MutableState<String?>,
    actionBusy: MutableState<Boolean>,
    lookupNonce: MutableIntState
) {
    try {
        // With a null scope no ticket is built, so the cancel still runs but nothing is logged.
        val ticket = scope?.let { ClientObservability.Ticket(it.accountId, it.generation, it.isDemo) }
        real.cancelActive()
        ticket?.let { observability.action(it, "measurement_cancel") }
    } catch (e: CancellationException) {
        // Coroutine cancellation is rethrown so it propagates instead of becoming an error
        // message.
        throw e
    } catch (_: Throwable) {
        actionError.value = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c."
        onShowSession()
    } finally {
        actionBusy.value = false
        lookupNonce.intValue += 1
    }
}
