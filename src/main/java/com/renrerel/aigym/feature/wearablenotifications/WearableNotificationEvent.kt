/*
 * Sealed set of events, each holding one identifier string; a when over them needs no else branch.
 */
package com.renrerel.aigym.feature.wearablenotifications

sealed interface WearableNotificationEvent {
    data class WorkoutStarted(val sessionId: String) : WearableNotificationEvent

    data class WorkoutFinished(val sessionId: String) : WearableNotificationEvent

    data class RecordingStarted(val captureId: String) : WearableNotificationEvent

    data class MeasurementAccepted(val setId: String) : WearableNotificationEvent
}
