package com.renrerel.aigym.feature.freeset.ui

import androidx.compose.ui.graphics.Color

object FreeSetColors {
    val background = Color(0xFF0A0A0B)
    val card = Color(0xFF16161A)
    val disabledButton = Color(0xFF1C1C21)
    val text = Color(0xFFF4F3F1)
    /**
     * secondary and muted are text at 60% and 48% alpha, so changing text changes them too.
     */
    val secondary = text.copy(alpha = 0.6f)
    val muted = text.copy(alpha = 0.48f)
    val green = Color(0xFF6BE39A)
    val amber = Color(0xFFF2B23E)
    val red = Color(0xFFF2603E)
}
