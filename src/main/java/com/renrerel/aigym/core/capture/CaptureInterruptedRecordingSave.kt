/*
 * Outcomes of saving an interrupted recording: two carry a capture snapshot, two carry the
 * recording manifest, and two carry no data, for a recording that was not found or whose
 * generation did not match.
 */
package com.renrerel.aigym.core.capture

sealed interface CaptureInterruptedRecordingSave {
    data class Reconciled(val snapshot: CaptureSnapshot) : CaptureInterruptedRecordingSave

    data class Queued(val snapshot: CaptureSnapshot) : CaptureInterruptedRecordingSave

    data class SavedLocally(val manifest: CaptureInterruptedRecordingManifest) : CaptureInterruptedRecordingSave

    data class MissingRaw(val manifest: CaptureInterruptedRecordingManifest) : CaptureInterruptedRecordingSave

    data object NotFound : CaptureInterruptedRecordingSave

    data object GenerationMismatch : CaptureInterruptedRecordingSave
}
