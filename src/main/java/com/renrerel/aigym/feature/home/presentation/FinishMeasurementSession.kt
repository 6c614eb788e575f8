/*
 * Ends the measurement session for an expected scope; only if the store confirms it, this logs an
 * observability action, notifies the wearable when both a session id and a wearable scope exist,
 * and releases workout sensors when a sensors scope is given.
 */
package com.renrerel.aigym.feature.home.presentation

import com.renrerel.aigym.core.observability.ClientObservability
import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementStore
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationEvent
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationScope
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationsController

internal suspend fun finishMeasurementSession(
    expected: MeasurementScope,
    measurementStore: MeasurementStore,
    observability: ClientObservability,
    wearableScope: WearableNotificationScope?,
    wearableNotificationsController: WearableNotificationsController,
    sensorsScope: SensorsScope?,
    releaseWorkoutSensors: (SensorsScope) -> Unit
) {
    val ticket = ClientObservability.Ticket(
        expected.accountId,
        expected.generation,
        expected.isDemo
    )
    // Captured before finishSession runs, so the id is the session that was selected when
    // finishing began.
    val sessionId = measurementStore.state.value.selectedSession?.id
    val finished = measurementStore.finishSession(expected)
    // A false result stops here, with no telemetry, notification or sensor release.
    if (!finished) return
    observability.action(ticket, "measurement_finish")
    sessionId
        ?.let { id ->
            wearableScope?.let { scope -> WearableNotificationEvent.WorkoutFinished(id) to scope }
        }
        ?.let { (event, scope) ->
            wearableNotificationsController.emit(scope, event)
        }
    sensorsScope?.let(releaseWorkoutSensors)
}
