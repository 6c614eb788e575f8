/*
 * Collects capture session states and forwards those belonging to one measurement session to the
 * wearable notifications controller under a fixed scope. A Recording state for a measurement set
 * in that session yields RecordingStarted with its client set id. A Delivered state carrying a
 * recorded measurement yields MeasurementAccepted with the set id as a string. All other states
 * are dropped.
 */
package com.renrerel.aigym.feature.measurement.ui

import com.renrerel.aigym.core.capture.CaptureAdvanceOutcome
import com.renrerel.aigym.core.capture.CapturePurpose
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationEvent
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationScope
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationsController
import kotlinx.coroutines.flow.FlowCollector

internal class WearableNotificationCollector(
    private val real: RealCaptureFeature,
    private val expectedSessionId: String,
    private val wearableNotifications: WearableNotificationsController,
    private val expectedScope: WearableNotificationScope
) : FlowCollector<CaptureSessionState> {
    override suspend fun emit(value: CaptureSessionState) {
        // States arriving while this capture feature is not current are ignored, whatever their
        // type.
        if (!real.isCurrent.value) return
        when (value) {
            is CaptureSessionState.Recording -> {
                if (
                    value.frozen.purpose == CapturePurpose.MEASUREMENT_SET &&
                    value.frozen.contextId.toString() == expectedSessionId
                ) {
                    wearableNotifications.emit(
                        expectedScope,
                        WearableNotificationEvent.RecordingStarted(value.frozen.clientSetId)
                    )
                }
            }

            is CaptureSessionState.Delivered -> {
                // A delivery with any other outcome type ends the call here.
                val outcome = value.outcome as? CaptureAdvanceOutcome.MeasurementRecorded
                    ?: return
                // The delivery context and the outcome must name the same session, and that
                // session's string form must equal expectedSessionId.
                if (
                    value.context.purpose == CapturePurpose.MEASUREMENT_SET &&
                    value.context.contextId == outcome.sessionId &&
                    outcome.sessionId.toString() == expectedSessionId
                ) {
                    wearableNotifications.emit(
                        expectedScope,
                        WearableNotificationEvent.MeasurementAccepted(outcome.setId.toString())
                    )
                }
            }

            else -> Unit
        }
    }
}
