package com.renrerel.aigym.telemetry

import java.nio.file.Path

/**
 * A raw capture file closed by [CaptureRecorder.stop]: the TSV header and one row per accepted
 * packet, flushed to disk.
 */
data class CaptureArtifact(
    val path: Path,
)
