/*
 * Slides the sheet down to its full height over 300 ms, and calls onDismissed only once that
 * motion is done.
 */
package com.renrerel.aigym.feature.settings.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun dismissSheetAnimation(
    sheetOffset: Animatable<Float, AnimationVector1D>,
    sheetHeightPx: Float,
    onDismissed: () -> Unit,
) {
    sheetOffset.animateTo(
        targetValue = sheetHeightPx,
        animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
    )
    // If the animation is cancelled, animateTo throws, so this callback is skipped.
    onDismissed()
}
