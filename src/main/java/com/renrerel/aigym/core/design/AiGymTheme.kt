package com.renrerel.aigym.core.design

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun AiGymTheme(content: @Composable () -> Unit) {
    // Only these six roles are overridden. Every other colour role keeps the lightColorScheme
    // default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = AiGymColors.Ink,
            onPrimary = AiGymColors.White,
            background = AiGymColors.White,
            onBackground = AiGymColors.Ink,
            surface = AiGymColors.White,
            onSurface = AiGymColors.Ink,
        ),
        typography = AiGymTypography,
        content = content,
    )
}
