package com.renrerel.aigym.feature.freeset.ui

import androidx.compose.ui.graphics.Color

object FreeSetColors {
    val Background = Color(0xFF0A0A0B)
    val Card = Color(0xFF16161A)
    val DisabledButton = Color(0xFF1C1C21)
    val Text = Color(0xFFF4F3F1)
    /**
     * Secondary and Muted are Text at 60% and 48% alpha, so changing Text changes them too.
     */
    val Secondary = Text.copy(alpha = 0.6f)
    val Muted = Text.copy(alpha = 0.48f)
    val Green = Color(0xFF6BE39A)
    val Amber = Color(0xFFF2B23E)
    val Red = Color(0xFFF2603E)
}
