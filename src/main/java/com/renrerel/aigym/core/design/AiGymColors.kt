package com.renrerel.aigym.core.design

import androidx.compose.ui.graphics.Color

/**
 * Card is the same grey that ActionButton uses for its disabled fill.
 */
object AiGymColors {
    val Ink: Color = Color(0xFF222325)
    val Secondary: Color = Color(0xFF8A8A8A)
    val Card: Color = Color(0xFFF0F0F0)
    val Accent: Color = Color(0xFF007AFF)
    val White: Color = Color.White
}
