/*
 * Four palette constants; declaration order fixes each constant's ordinal and values() order.
 */
package com.renrerel.aigym.feature.recording.ui

enum class LiveRecordingPalette {
    FREE,
    IN_PROGRESS,
    TARGET_REACHED,
    TARGET_EXCEEDED,
}
