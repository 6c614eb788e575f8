/*
 * Places a popup centred over its anchor, above or below it past an arrow gap, and clamps it to
 * stay a margin inside the window.
 */
package com.renrerel.aigym.feature.settings.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

private class ConfirmationPopupPositionProvider(
    private val showAbove: Boolean,
    private val marginPx: Int,
    private val arrowHeightPx: Int,
) : PopupPositionProvider {

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val maxX = (windowSize.width - popupContentSize.width - (marginPx * 2)).coerceAtLeast(0)
        // For example, take window 1000, popup 200, margin 16 and anchor 900–1000: the centre 850
        // exceeds 784, so x becomes 784 and the right edge sits at 984.
        val centredX = ((anchorBounds.left + anchorBounds.right - popupContentSize.width) / 2)
            .coerceIn(marginPx, maxX + marginPx)
        val yRaw = if (showAbove) anchorBounds.top - popupContentSize.height - arrowHeightPx
        else anchorBounds.bottom + arrowHeightPx
        // The floor at margin keeps the range valid, so a popup taller than the window is pinned
        // to the top margin.
        val maxY = (windowSize.height - popupContentSize.height - marginPx).coerceAtLeast(marginPx)
        return IntOffset(centredX, yRaw.coerceIn(marginPx, maxY))
    }
}
