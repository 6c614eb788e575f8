/*
 * Turns vertical drags into a downward sheet offset and, on release, decides whether to dismiss
 * the sheet or spring it back. Movement builds up in dragOffset, clamped to the sheet height, and
 * is ignored while sheetDismissing is set. A release at or past dismissThresholdPx hands the
 * offset to sheetOffset inside sheetScope and then calls onClose; otherwise cancelHeaderDrag
 * restores the sheet.
 */
package com.renrerel.aigym.feature.settings.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.handleSettingsSheetDrag(
    cancelHeaderDrag: () -> Unit,
    dismissThresholdPx: Float,
    sheetScope: CoroutineScope,
    sheetDismissing: MutableState<Boolean>,
    dragOffset: MutableFloatState,
    sheetOffset: Animatable<Float, AnimationVector1D>,
    onClose: () -> Unit,
    sheetHeightPx: Float,
) {
    detectVerticalDragGestures(
        onDragEnd = {
            if (!sheetDismissing.value && dragOffset.floatValue >= dismissThresholdPx) {
                // The value is read before the reset below, because the launched coroutine uses it
                // later.
                val committedOffset = dragOffset.floatValue
                dragOffset.floatValue = 0f
                sheetScope.launch {
                    sheetOffset.snapTo(committedOffset)
                    onClose()
                }
            } else {
                cancelHeaderDrag()
            }
        },
        onDragCancel = cancelHeaderDrag,
    ) { change, dragAmount ->
        if (!sheetDismissing.value && (dragAmount > 0f || dragOffset.floatValue > 0f)) {
            val nextOffset = (dragOffset.floatValue + dragAmount).coerceIn(0f, sheetHeightPx)
            dragOffset.floatValue = nextOffset
            change.consume()
        }
    }
}
