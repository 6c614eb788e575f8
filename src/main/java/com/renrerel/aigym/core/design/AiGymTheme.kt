/*
 * Wraps content in a Material 3 theme that uses a light scheme built from the palette's ink and
 * white, together with the app's typography.
 */
package com.renrerel.aigym.core.design

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun AiGymTheme(content: @Composable () -> Unit) {
    // Only six roles are overridden here; every other color role keeps lightColorScheme's
    // defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = AiGymColors.ink,
            onPrimary = AiGymColors.white,
            background = AiGymColors.white,
            onBackground = AiGymColors.ink,
            surface = AiGymColors.white,
            onSurface = AiGymColors.ink,
        ),
        typography = aiGymTypography,
        content = content,
    )
}
