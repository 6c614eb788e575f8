/*
 * Six visual states: the palette's four counterparts plus EMPTY and OFFLINE.
 */
package com.renrerel.aigym.feature.recording.ui

enum class LiveRecordingVisualState {
    FREE,
    PROGRAM,
    REACHED,
    EXCEEDED,
    EMPTY,
    OFFLINE,
}
