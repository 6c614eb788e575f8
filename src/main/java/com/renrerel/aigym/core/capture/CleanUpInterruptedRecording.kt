/*
 * Releases the subscriber and recorder of an interrupted recording, ignoring any close failure,
 * then clears that client set's journal entry only when no artifact file exists at its path.
 */
package com.renrerel.aigym.core.capture

import com.renrerel.aigym.telemetry.CaptureRecorder

import java.nio.file.Files
import java.nio.file.LinkOption

internal suspend fun cleanUpInterruptedRecording(
    manifest: CaptureInterruptedRecordingManifest?,
    subscriber: AutoCloseable?,
    recorder: CaptureRecorder?,
    services: RealCaptureServices,
    journal: CaptureInterruptedRecordingJournal,
) {
    runCatching { subscriber?.let(ResourceCloser::closeResource) }
    runCatching { recorder?.close() }

    // Clear the journal entry only when no capture artifact remains on disk.
    if (manifest == null) return
    val path = services.files.artifactPath(manifest.clientSetId)
    // With NOFOLLOW_LINKS, a symbolic link counts as present even when its target is missing.
    if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
    runCatching { journal.clear(manifest.clientSetId) }
}
