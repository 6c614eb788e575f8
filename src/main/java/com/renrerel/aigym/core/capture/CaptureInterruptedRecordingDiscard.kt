/*
 * Lists the four outcomes of discarding an interrupted recording: discarded, kept queued, not
 * found, or a generation mismatch.
 */
package com.renrerel.aigym.core.capture

sealed interface CaptureInterruptedRecordingDiscard {
    data object Discarded : CaptureInterruptedRecordingDiscard
    data object KeptQueued : CaptureInterruptedRecordingDiscard
    data object NotFound : CaptureInterruptedRecordingDiscard
    data object GenerationMismatch : CaptureInterruptedRecordingDiscard
}
