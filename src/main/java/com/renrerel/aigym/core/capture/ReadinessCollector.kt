/*
 * Applies each readiness emission to the coordinator's recording under its state mutex, then
 * copies the recording's degraded and interrupted flags into the published Recording state.
 */
package com.renrerel.aigym.core.capture

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class ReadinessCollector(
    private val coordinator: CaptureSessionCoordinator,
    private val recording: CaptureSessionCoordinator.ActiveRecording,
) : FlowCollector<PhysicalCaptureReadiness?> {
    override suspend fun emit(value: PhysicalCaptureReadiness?) =
        coordinator.stateMutex.withLock {
            coordinator.applyReadiness(recording, value)
            // The readiness is still applied when the state is not Recording, but the state itself
            // is left unchanged.
            val recordingState =
                coordinator.mutableState.value as? CaptureSessionState.Recording
                    ?: return@withLock
            // The state is also left unchanged when its frozen value no longer matches this
            // recording's.
            if (recordingState.frozen != recording.frozen) return@withLock
            coordinator.mutableState.value = recordingState.copy(
                sensorCheckDegraded = recording.sensorCheckDegraded,
                interrupted = recording.interrupted,
                interruptedSide = recording.interruptedSide,
            )
        }
}
