/*
 * Holds the app's fixed palette as shared constants, which AiGymTheme maps onto Material color
 * roles.
 */
package com.renrerel.aigym.core.design

import androidx.compose.ui.graphics.Color

object AiGymColors {
    val ink: Color = Color(0xFF222325)
    val secondary: Color = Color(0xFF8A8A8A)
    val card: Color = Color(0xFFF0F0F0)
    val accent: Color = Color(0xFF007AFF)
    val white: Color = Color.White
}
