/*
 * Creates a measurement session and, only when the store reports success, sends a WorkoutStarted
 * event with the selected session's id to the wearable. The event is emitted only after
 * createSession has returned.
 */
package com.renrerel.aigym.feature.home.presentation

import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementStore
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationEvent
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationScope
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationsController

internal suspend fun createMeasurementSession(
    measurementStore: MeasurementStore,
    scope: MeasurementScope,
    wearableNotificationScope: WearableNotificationScope?,
    wearableNotificationsController: WearableNotificationsController
) {
    // The id is read from the store state afterwards, so the event depends on createSession having
    // selected the new session before returning true.
    val created = measurementStore.createSession(scope)

    if (created) {
        // Notify the wearable only when a session was created and is now selected
        measurementStore.state.value.selectedSession?.id?.let { sessionId ->
            wearableNotificationScope?.let { notificationScope ->
                wearableNotificationsController.emit(
                    notificationScope,
                    WearableNotificationEvent.WorkoutStarted(sessionId)
                )
            }
        }
    }
}
