/*
 * Starts a recording, either online against the given session or offline from a newly prepared
 * draft when no session exists, and reports the outcome through shared Compose state. On success
 * it logs a start action if a ticket exists. On failure or any non-cancellation exception it sets
 * an error and calls onShowSession. Every exit clears the busy flag and bumps the nonce.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renrerel.aigym.core.capture.CaptureRecoveryFeature
import com.renrerel.aigym.core.observability.ClientObservability
import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementSessionRead
import com.renrerel.aigym.feature.measurement.MeasurementState
import com.renrerel.aigym.feature.measurement.MeasurementStore
import com.renrerel.aigym.feature.measurement.OfflineCaptureDraft
import com.renrerel.aigym.feature.measurement.RealMeasurementRecordingFeature
import java.util.concurrent.CancellationException

internal suspend fun startMeasurement(
    scope: MeasurementScope?,
    session: MeasurementSessionRead?,
    recording: RealMeasurementRecordingFeature,
    state: MeasurementState,
    store: MeasurementStore,
    onShowSession: () -> Unit,
    observability: ClientObservability,
    recoveryFeature: MutableState<CaptureRecoveryFeature?>,
    actionError: MutableState<String?>,
    actionBusy: MutableState<Boolean>,
    lookupNonce: MutableIntState,
) {
    try {
        // The ticket is null without a scope, so no observability action is sent in that case.
        val ticket =
            scope?.let {
                ClientObservability.Ticket(
                    account = it.accountId,
                    generation = it.generation,
                    demo = it.isDemo,
                )
            }
        var offlineDraft: OfflineCaptureDraft? = null
        // The online start counts only when start returns exactly Started; any other StartResult
        // is treated as failure.
        val started =
            if (session != null) {
                recording.start(
                    session,
                    state.weightKg,
                    state.exercise,
                ) == RealMeasurementRecordingFeature.StartResult.Started
            } else {
                // The offline path needs a scope: if both scope and session are null,
                // requireNotNull throws and the generic catch handles it. A null draft yields
                // false.
                offlineDraft = store.prepareOfflineCapture(requireNotNull(scope))
                offlineDraft?.let { draft ->
                    recording.startOffline(
                        draft.draft,
                        draft.clientSetId,
                        state.weightKg,
                        draft.draft.exercise,
                    ) is RealMeasurementRecordingFeature.OfflineStartResult.Started
                } ?: false
            }
        if (started) {
            ticket?.let { observability.action(it, "measurement_start") }
        } else {
            offlineDraft?.let { draft ->
                // Only abandon when a recovery feature is present and reports it does not own the capture.
                val owned = recoveryFeature.value?.hasCaptureOwnership(draft.clientSetId) != false
                if (!owned) {
                    store.abandonUnstartedOfflineCapture(requireNotNull(scope), draft)
                }
            }
            actionError.value = "Не удалось начать запись."
            onShowSession()
        }
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (_: Throwable) {
        actionError.value = "Не удалось начать запись."
        onShowSession()
    } finally {
        // This runs on every exit, cancellation included, so the busy flag always resets and each
        // attempt gives the nonce a new value.
        actionBusy.value = false
        lookupNonce.intValue = lookupNonce.intValue + 1
    }
}
