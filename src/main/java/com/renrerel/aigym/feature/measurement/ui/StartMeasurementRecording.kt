/*
 * Starts a measurement recording in one of two ways: online from a session read, or offline from a
 * draft that the store prepares. A successful start logs a start action. A failed start, or an
 * exception, sets an error message and shows the session. An offline draft that fails to start is
 * abandoned unless recovery holds ownership of it. Whatever the outcome, the busy flag is cleared
 * and the lookup nonce is bumped.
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

internal suspend fun startMeasurementRecording(
    scope: MeasurementScope?,
    read: MeasurementSessionRead?,
    recording: RealMeasurementRecordingFeature,
    state: MeasurementState,
    store: MeasurementStore,
    onShowSession: () -> Unit,
    observability: ClientObservability,
    recoveryFeature: MutableState<CaptureRecoveryFeature?>,
    actionError: MutableState<String>,
    actionBusy: MutableState<Boolean>,
    lookupNonce: MutableIntState,
) {
    try {
        // With a null scope the ticket is null, so a successful start logs nothing.
        val ticket = scope?.let {
            ClientObservability.Ticket(it.accountId, it.generation, it.isDemo)
        }
        // Declared outside the branch so the failure path can still reach the prepared draft.
        var offline: OfflineCaptureDraft? = null
        val started = if (read != null) {
            recording.start(
                read = read,
                weightKg = state.weightKg,
                exercise = state.exercise,
            ) == RealMeasurementRecordingFeature.StartResult.Started
        } else {
            // The offline path needs a scope, and a null scope throws here, which the generic
            // handler below reports as a failed start.
            offline = store.prepareOfflineCapture(
                requireNotNull(scope),
            )
            // A null draft counts as not started and skips the offline start.
            offline != null &&
                recording.startOffline(
                    offline = offline.draft,
                    clientSetId = offline.clientSetId,
                    weightKg = state.weightKg,
                    exercise = offline.draft.exercise,
                ) is RealMeasurementRecordingFeature.OfflineStartResult.Started
        }
        if (started) {
            ticket?.let { observability.action(it, "measurement_start") }
        } else {
            if (offline != null) {
                // Drop the unstarted offline capture unless recovery still owns it.
                val feature = recoveryFeature.value
                // If no recovery feature is set, the draft is left in place.
                if (feature != null && !feature.hasCaptureOwnership(offline.clientSetId)) {
                    store.abandonUnstartedOfflineCapture(requireNotNull(scope), offline)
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
        actionBusy.value = false
        // The increment gives the nonce a new value after every attempt, whether it succeeded or
        // not.
        lookupNonce.intValue = lookupNonce.intValue + 1
    }
}
