package com.renrerel.aigym.feature.recording.ui

import androidx.compose.ui.graphics.Color

/**
 * File-private bundle of colours plus flags for bar colouring and target status.
 */
private data class LivePalette(
    val background: Color,
    val text: Color,
    val secondary: Color,
    val bar: Color,
    val coloredBars: Boolean,
    val reachedOrExceeded: Boolean,
)
