/*
 * Dark colour palette for the equipment screens. The secondary, caption and disabled text tones
 * reuse the main text colour at lower alpha.
 */
package com.renrerel.aigym.feature.settings.equipment.ui

import androidx.compose.ui.graphics.Color

object EquipmentDark {
    val background = Color(0xFF0A0A0B)
    val surface = Color(0xFF16161A)
    val raised = Color(0xFF111114)
    val text = Color(0xFFF4F3F1)
    val secondary = text.copy(alpha = 0.60f)
    val caption = text.copy(alpha = 0.45f)
    val disabled = text.copy(alpha = 0.35f)
    val green = Color(0xFF6BE39A)
    val critical = Color(0xFFF2603E)
}
