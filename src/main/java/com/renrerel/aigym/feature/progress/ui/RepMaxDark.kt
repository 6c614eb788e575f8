/*
 * Dark colour palette; secondary, caption and disabled are the text colour at 60%, 45% and 35%
 * alpha.
 */
package com.renrerel.aigym.feature.progress.ui

import androidx.compose.ui.graphics.Color

object RepMaxDark {
    val background = Color(0xFF0A0A0B)
    val surface = Color(0xFF16161A)
    val text = Color(0xFFF4F3F1)
    val secondary = text.copy(alpha = 0.60f)
    val caption = text.copy(alpha = 0.45f)
    val disabled = text.copy(alpha = 0.35f)
    val green = Color(0xFF6BE39A)
    val disabledButton = Color(0xFF1C1C21)
}
