package com.renrerel.aigym.core.capture

import com.renrerel.aigym.telemetry.CaptureArtifact
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

class CaptureSessionCoordinator(
    private val ioDispatcher: CoroutineDispatcher,
    private val state: StateFlow<CaptureSessionState>,
) {
    private var stoppedArtifact: StoppedArtifact? = null

    // Closes the stopped artifact, builds its context, then either queues it for delivery or
    // retains it as an unbound measurement.
    private suspend fun persistStopped(stopped: StoppedArtifact): CaptureContext {
        val artifact = stopped
        // Only DELIVERABLE artifacts get past this point. Any other disposition throws before the
        // artifact is closed or anything is written.
        if (stopped.disposition != StoppedDisposition.DELIVERABLE) {
            throw IllegalArgumentException("Locally cancelled capture can never be queued or delivered")
        }
        val closedArtifact: CaptureArtifact
        try {
            closedArtifact = closeStopped(stopped)
        } catch (e: Throwable) {
            val frozen = artifact.recording.frozen
            val simpleName = e.javaClass.simpleName
            // The exception's simple class name goes into the state before it is rethrown.
            updateState(CaptureSessionState.StopFailed(frozen, simpleName))
            throw e
        }
        var context = artifact.context
        // The built context is stored on the artifact, so a retry after a later queue or journal
        // failure reuses it instead of hashing the file again.
        if (context == null) {
            try {
                context = contextFor(artifact.recording, closedArtifact)
                artifact.context = context
            } catch (e: Throwable) {
                val frozen = artifact.recording.frozen
                val simpleName = e.javaClass.simpleName
                updateState(CaptureSessionState.StopFailed(frozen, simpleName))
                throw e
            }
        }
        // Only a measurement set with no measurementSessionId is kept in the journal as unbound.
        // Every other capture is queued for delivery.
        if (context.purpose != CapturePurpose.MEASUREMENT_SET || context.uploadMetadata.measurementSessionId != null) {
            try {
                artifact.services.queue.enqueue(context)
            } catch (e: Throwable) {
                val simpleName = e.javaClass.simpleName
                updateState(CaptureSessionState.PersistenceFailed(context, simpleName))
                throw e
            }
            // Clearing the interrupted-recording journal is best effort; failures are ignored.
            runCatching {
                CaptureInterruptedRecordingJournal(artifact.services.files, artifact.services.owner)
                    .clear(context.clientSetId)
            }
        } else {
            try {
                val files = artifact.services.files
                val owner = artifact.services.owner
                val journal = CaptureInterruptedRecordingJournal(
                    files,
                    owner,
                )
                val clientSetId = context.clientSetId
                val uploadMetadata = context.uploadMetadata
                journal.retainUnboundMeasurement(clientSetId, uploadMetadata)
            } catch (e: Throwable) {
                val simpleName = e.javaClass.simpleName
                updateState(CaptureSessionState.PersistenceFailed(context, simpleName))
                throw e
            }
            // stoppedArtifact is cleared only after persistence succeeds. Every failure path
            // rethrows first and leaves it set.
            stoppedArtifact = null
            updateState(CaptureSessionState.Idle)
            return context
        }
        stoppedArtifact = null
        val token: UUID = artifact.token
        val services: RealCaptureServices = artifact.services
        scheduleDelivery(token, services, context)
        return context
    }

    private suspend fun contextFor(
        recording: ActiveRecording,
        artifact: CaptureArtifact,
    ): CaptureContext = withContext(NonCancellable + ioDispatcher) {
        val checksum = sha256(artifact.path)
        CaptureContext(
            recording.readiness.authority.owner,
            recording.request.purpose,
            recording.request.contextId,
            recording.request.prescriptionId,
            recording.request.ordinal,
            recording.request.clientCaptureId,
            recording.request.uploadMetadata.copy(
                sensorCheckDegraded = recording.request.uploadMetadata.sensorCheckDegraded || recording.sensorCheckDegraded,
            ),
            checksum,
            recording.request.expectedRevision,
            recording.request.advanceIdempotencyKey,
        )
    }

    private enum class StoppedDisposition {
        DELIVERABLE,
        LOCAL_ONLY
    }

}
