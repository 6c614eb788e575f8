/*
 * Stops the active capture, logs measurement_stop when a scope exists, then asks the store to look
 * for an interrupted recording in that scope. Failures set a fixed error message and call
 * onShowSession, while coroutine cancellation is rethrown. On every exit, including cancellation,
 * the busy flag is cleared and the lookup counter advances.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.observability.ClientObservability
import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementStore
import java.util.concurrent.CancellationException

internal suspend fun stopRecordingAction(
    scope: MeasurementScope?,
    real: RealCaptureFeature,
    observability: ClientObservability,
    store: MeasurementStore,
    onShowSession: () -> Unit,
    actionError: MutableState<String?>,
    actionBusy: MutableState<Boolean>,
    lookupNonce: MutableIntState
) {
    try {
        val ticket = scope?.let { ClientObservability.Ticket(it.accountId, it.generation, it.isDemo) }
        real.stop()
        ticket?.let { observability.action(it, "measurement_stop") }
        // With a null scope, stop has already run and requireNotNull throws here, which the
        // Throwable handler turns into the error message.
        store.discoverInterruptedRecording(requireNotNull(scope))
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        actionError.value = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c."
        onShowSession()
    } finally {
        actionBusy.value = false
        lookupNonce.intValue += 1
    }
}
