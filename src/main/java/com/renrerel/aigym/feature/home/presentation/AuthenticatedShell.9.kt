package com.renrerel.aigym.feature.home.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
private fun TabVectorIcon(
    icon: TabIcon,
    selected: Boolean,
    modifier: Modifier = Modifier
) {
    val selectedColor = if (selected) {
        Color.Black
    } else {
        Color.Gray
    }

    Canvas(modifier = modifier) {
        when (icon) {
            TabIcon.Summary -> {
                val dotSize = 9.dp.toPx()
                val gap = 2.5.dp.toPx()
                // start is reused as the y offset, so the 2x2 grid is centered vertically only on
                // a square canvas. At 24dp wide: (24 - 18 - 2.5) / 2 = 1.75dp, and end = 1.75 + 9
                // + 2.5 = 13.25dp.
                val start = (size.width - dotSize * 2 - gap) / 2
                val end = start + dotSize + gap
                listOf(start to start, end to start, start to end, end to end)
                    .forEach { (x, y) ->
                        drawRoundRect(
                            color = selectedColor,
                            topLeft = Offset(x, y),
                            size = Size(dotSize, dotSize),
                            cornerRadius = CornerRadius(1.5.dp.toPx())
                        )
                    }
            }

            TabIcon.Calendar -> {
                val iconSize = 20.dp.toPx()
                val left = (size.width - iconSize) / 2
                val top = (size.height - iconSize) / 2
                val stroke = 2.dp.toPx()
                drawRoundRect(
                    color = selectedColor,
                    topLeft = Offset(left, top),
                    size = Size(iconSize, iconSize),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                    style = Stroke(width = stroke)
                )
                // The ends are inset by half the stroke so the bar stops at the inner edge of the
                // outline, whose stroke straddles the rectangle's edge.
                drawLine(
                    color = selectedColor,
                    start = Offset(left + stroke / 2, top + 5.5f.dp.toPx()),
                    end = Offset(left + iconSize - stroke / 2, top + 5.5f.dp.toPx()),
                    strokeWidth = stroke
                )
                // The extra 3dp puts the dot rows at 9, 13 and 17dp, below the 5.5dp header bar.
                listOf(6.dp, 10.dp, 14.dp).forEach { row ->
                    listOf(5.dp, 10.dp, 15.dp).forEach { column ->
                        drawCircle(
                            color = selectedColor,
                            radius = 1.dp.toPx(),
                            center = Offset(left + column.toPx(), top + row.toPx() + 3.dp.toPx())
                        )
                    }
                }
            }

            TabIcon.Profile -> {
                val centerX = size.width / 2
                drawCircle(
                    color = selectedColor,
                    radius = 4.5f.dp.toPx(),
                    center = Offset(centerX, 5.5f.dp.toPx())
                )
                val shoulders = Path().apply {
                    moveTo(centerX, 12.dp.toPx())
                    // The left side uses fixed offsets from x = 0 and the right side mirrors them
                    // from size.width. Heights are fixed from the top: the head spans 1 to 10dp
                    // and the shoulders 12 to 21.5dp.
                    cubicTo(6.dp.toPx(), 12.dp.toPx(), 2.dp.toPx(), 15.dp.toPx(), 1.5f.dp.toPx(), 21.5f.dp.toPx())
                    lineTo(size.width - 1.5f.dp.toPx(), 21.5f.dp.toPx())
                    cubicTo(size.width - 2.dp.toPx(), 15.dp.toPx(), size.width - 6.dp.toPx(), 12.dp.toPx(), centerX, 12.dp.toPx())
                    close()
                }
                drawPath(path = shoulders, color = selectedColor)
            }
        }
    }
}

@Composable
private fun EllipsisIcon() {
    Canvas(modifier = Modifier.size(20.dp)) {
        val color = Color.Black.copy(alpha = 0.58f)
        // Outline ring, inset by half the stroke so it stays inside the canvas
        drawCircle(
            color = color,
            radius = size.minDimension / 2 - 1.25f.dp.toPx() / 2,
            style = Stroke(width = 1.25f.dp.toPx())
        )
        // On the 20dp canvas the dots sit at 6.4, 10 and 13.6dp.
        listOf(0.32f, 0.5f, 0.68f).forEach { x ->
            drawCircle(color = color, radius = 1.1f.dp.toPx(), center = Offset(size.width * x, size.height / 2))
        }
    }
}
