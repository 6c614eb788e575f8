/*
 * Pairs an interrupted recording's manifest with whether its raw data is still available.
 */
package com.renrerel.aigym.core.capture

data class CaptureInterruptedRecordingInspection(
    val manifest: CaptureInterruptedRecordingManifest,
    val rawAvailable: Boolean,
)
