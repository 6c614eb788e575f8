package com.renrerel.aigym.core.capture

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Looks up, saves and discards interrupted recordings for a client set.
class CaptureSessionCoordinator internal constructor(
  private val registry: CaptureDeliveryRegistry,
  private val scopeProvider: CaptureDeliveryScopeProvider,
  private val operationMutex: Mutex,
) {
  private var stoppedArtifact: StoppedArtifact? = null

  // Returns the interrupted recording only if it belongs to the current session generation
  // and was not kept as a local draft.
  suspend fun interruptedRecording(clientSetId: String): CaptureInterruptedRecordingManifest? {
    val scope = scopeProvider.currentScope() ?: return null
    val services = registry.real(scope.owner)
    val journal = CaptureInterruptedRecordingJournal(services.files, services.owner)
    val manifest = journal.load(clientSetId)
    // A manifest from another session generation, or one kept as a local draft, is hidden from
    // callers, which see null just as if none existed.
    if (manifest != null && !manifest.retainedLocalDraft &&
      manifest.sessionGeneration == scope.sessionGeneration
    ) {
      return manifest
    }
    return null
  }

  /**
   * Holds operationMutex so that save and discard never overlap another operation sharing that
   * lock.
   */
  suspend fun saveInterruptedRecording(
    clientSetId: String,
  ): CaptureInterruptedRecordingSave = operationMutex.withLock {
    // Throws rather than returning a result, and only while a capture is active or a stopped
    // artifact still awaits local recovery. withLock releases the mutex on the throw.
    check(currentActiveRecording() == null && stoppedArtifact == null) {
      "A capture is still active or awaiting local recovery"
    }
    val scope = scopeProvider.currentScope()
      ?: return@withLock CaptureInterruptedRecordingSave.NotFound
    val services = registry.real(scope.owner)
    val journal = CaptureInterruptedRecordingJournal(services.files, services.owner)
    val manifest = journal.load(clientSetId)
      ?: return@withLock CaptureInterruptedRecordingSave.NotFound
    // A stale generation is reported apart from NotFound, and its journal entry is left untouched.
    if (manifest.sessionGeneration != scope.sessionGeneration) {
      return@withLock CaptureInterruptedRecordingSave.GenerationMismatch
    }
    journal.save(clientSetId, services.queue)
  }

  suspend fun discardInterruptedRecording(
    clientSetId: String,
  ): CaptureInterruptedRecordingDiscard = operationMutex.withLock {
    check(currentActiveRecording() == null && stoppedArtifact == null) {
      "A capture is still active or awaiting local recovery"
    }
    val scope = scopeProvider.currentScope()
      ?: return@withLock CaptureInterruptedRecordingDiscard.NotFound
    val services = registry.real(scope.owner)
    val journal = CaptureInterruptedRecordingJournal(services.files, services.owner)
    val manifest = journal.load(clientSetId)
      ?: return@withLock CaptureInterruptedRecordingDiscard.NotFound
    if (manifest.sessionGeneration != scope.sessionGeneration) {
      return@withLock CaptureInterruptedRecordingDiscard.GenerationMismatch
    }
    journal.discard(clientSetId)
  }
}
