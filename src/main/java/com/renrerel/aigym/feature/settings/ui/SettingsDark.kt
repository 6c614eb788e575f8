/*
 * Defines constant ARGB colours, three of them derived from the main text colour.
 */
package com.renrerel.aigym.feature.settings.ui

import androidx.compose.ui.graphics.Color

/** Dark palette used by the settings screens. */
internal object SettingsDark {
    val background = Color(0xFF0A0A0B)
    val surface = Color(0xFF16161A)
    val text = Color(0xFFF4F3F1)
    /**
     * Secondary, caption and disabled are the text colour at falling opacity (0.6, 0.45, 0.35), so
     * they follow any change to it.
     */
    val secondary = text.copy(alpha = 0.6f)
    val caption = text.copy(alpha = 0.45f)
    val disabled = text.copy(alpha = 0.35f)
    val critical = Color(0xFFF2603E)
}
