package com.renrerel.aigym.core.capture

import com.renrerel.aigym.telemetry.CaptureArtifact

/** Closes the raw capture at most once and caches the resulting artifact. */
internal suspend fun closeStoppedArtifact(stopped: CaptureSessionCoordinator.StoppedArtifact): CaptureArtifact {
    stopped.artifact?.let { return it }
    // A stop that threw before an artifact was cached is not retried, because the flag below is
    // already set.
    require(!stopped.recorderStopAttempted) { "Raw capture close previously failed" }
    val recording = stopped.recording
    // Subscriber close failures are ignored so the recorder is still stopped.
    runCatching { recording.subscriber?.let(ResourceCloser::closeResource) }
    stopped.recorderStopAttempted = true
    return recording.recorder.stop().also { stopped.artifact = it }
}
