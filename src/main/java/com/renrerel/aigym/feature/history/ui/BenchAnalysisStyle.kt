/*
 * Fixed dark colour palette for the bench analysis screens, with secondary and caption text using
 * the main text colour at reduced alpha.
 */
package com.renrerel.aigym.feature.history.ui

import androidx.compose.ui.graphics.Color

internal object BenchAnalysisStyle {
    val Background = Color(0xFF0A0A0B)
    val Surface = Color(0xFF16161A)
    val Raised = Color(0xFF111114)
    val Text = Color(0xFFF4F3F1)
    val Secondary = Text.copy(alpha = 0.60f)
    val Caption = Text.copy(alpha = 0.45f)
    val Green = Color(0xFF6BE39A)
    val Amber = Color(0xFFF2B23E)
}
