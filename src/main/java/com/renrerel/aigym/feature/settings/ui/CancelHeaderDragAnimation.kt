/*
 * Returns the sheet to rest after an abandoned drag: it jumps the offset to where the drag
 * stopped, then eases it back to zero over 220 ms.
 */
package com.renrerel.aigym.feature.settings.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun cancelHeaderDragAnimation(
    sheetOffset: Animatable<Float, AnimationVector1D>,
    startOffset: Float,
) {
    // Snapping stops any running animation, so the return starts from startOffset.
    sheetOffset.snapTo(startOffset)
    sheetOffset.animateTo(
        targetValue = 0f,
        animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
    )
}
