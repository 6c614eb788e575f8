/*
 * Runs recovery for interrupted and undelivered measurement captures of one real-mode owner. Each
 * call gets the owner's services from the registry again, then builds a new journal over those
 * files or asks the queue and delivery services directly. Saving and binding pass journal contents
 * to the queue. Binding first returns a matching checkpoint if one is already queued.
 */
package com.renrerel.aigym.core.capture

import java.nio.file.Files

class CaptureRecoveryFeature(
    private val owner: CaptureOwner,
    private val registry: CaptureDeliveryRegistry,
) {
    init {
        // Construction throws IllegalArgumentException for any other mode, so every method here
        // works only for real-mode owners.
        require(owner.mode == CaptureMode.REAL)
    }

    suspend fun interruptedRecordings(): List<CaptureInterruptedRecordingInspection> =
        registry.real(owner).let { services ->
            CaptureInterruptedRecordingJournal(
                files = services.files,
                owner = services.owner,
            ).inspectAll()
        }

    suspend fun saveInterruptedRecording(clientSetId: String): CaptureInterruptedRecordingSave =
        registry.real(owner).let { services ->
            CaptureInterruptedRecordingJournal(
                files = services.files,
                owner = services.owner,
            ).save(clientSetId, services.queue)
        }

    suspend fun bindLocalMeasurementCapture(
        clientSetId: String,
        clientSessionId: String,
        measurementSessionId: String,
    ): CaptureInterruptedRecordingSave {
        val services = registry.real(owner)
        // An existing checkpoint wins and the journal is never touched. Each require throws
        // IllegalArgumentException if the stored context disagrees with the arguments after
        // canonicalUuid normalisation.
        services.queue.loadCheckpoint(clientSetId)?.let { snapshot ->
            require(snapshot.context.owner.sameIdentity(owner)) { "Checkpoint owner changed" }
            require(snapshot.context.purpose == CapturePurpose.MEASUREMENT_SET) { "Checkpoint purpose changed" }
            require(snapshot.context.clientSetId == canonicalUuid(clientSetId)) { "Checkpoint client set changed" }
            // The measurement session id must match both the context id and the upload metadata
            // copy.
            require(
                snapshot.context.contextId.toString() == canonicalUuid(measurementSessionId) &&
                    snapshot.context.uploadMetadata.measurementSessionId == canonicalUuid(measurementSessionId),
            ) { "Checkpoint measurement session changed" }
            return CaptureInterruptedRecordingSave.Reconciled(snapshot)
        }
        val journal = CaptureInterruptedRecordingJournal(
            files = services.files,
            owner = services.owner,
        )
        // With no checkpoint, the journal entry is bound to the given ids before it is saved into
        // the queue.
        journal.bindUnboundMeasurement(clientSetId, clientSessionId, measurementSessionId)
        return journal.save(clientSetId, services.queue)
    }

    /**
     * Lists only unfinished snapshots whose purpose is MEASUREMENT_SET.
     */
    suspend fun pendingMeasurementDeliveries(): List<CaptureSnapshot> =
        registry.real(owner).queue.listUnfinished(
            CaptureQueueFilter(purpose = CapturePurpose.MEASUREMENT_SET),
        )

    suspend fun retryNextMeasurementDelivery(): CaptureAdvanceOutcome? =
        registry.real(owner).delivery.retryNext(
            CaptureQueueFilter(purpose = CapturePurpose.MEASUREMENT_SET),
        )

    suspend fun retryMeasurementDelivery(clientSetId: String): CaptureAdvanceOutcome =
        registry.real(owner).delivery.retry(clientSetId)

    suspend fun hasCaptureOwnership(clientSetId: String): Boolean {
        val services = registry.real(owner)
        // Ownership holds if a queue checkpoint, a journal entry or an artifact file exists. The
        // short-circuit || stops at the first one found.
        return services.queue.loadCheckpoint(clientSetId) != null ||
            CaptureInterruptedRecordingJournal(
                files = services.files,
                owner = services.owner,
            ).load(clientSetId) != null ||
            Files.exists(services.files.artifactPath(clientSetId))
    }

    suspend fun discardInterruptedRecording(clientSetId: String): CaptureInterruptedRecordingDiscard =
        registry.real(owner).let { services ->
            CaptureInterruptedRecordingJournal(
                files = services.files,
                owner = services.owner,
            ).discard(clientSetId)
        }
}
