/*
 * Draws a back chevron as two round-capped 2 dp strokes on a 44 dp canvas, and makes it a
 * clickable, accessible button that calls onClick.
 */
package com.renrerel.aigym.core.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun BackChevron(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Color.Black,
    label: String = "Назад",
) {
    Canvas(
        modifier = modifier
            .size(44.dp)
            .semantics {
                // A bare Canvas gives screen readers nothing to announce, so the button role and
                // the label as content description are set here.
                role = Role.Button
                contentDescription = label
            }
            .clickable(onClick = onClick),
    ) {
        // Both strokes meet at 40% width and mid-height, with arm ends at 58% width; on the 44 dp
        // box the tip sits near 17.6 dp and the ends near 25.5 dp.
        drawLine(color, Offset(size.width * 0.58f, size.height * 0.32f), Offset(size.width * 0.4f, size.height * 0.5f), 2.dp.toPx(), cap = StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.4f, size.height * 0.5f), Offset(size.width * 0.58f, size.height * 0.68f), 2.dp.toPx(), cap = StrokeCap.Round)
    }
}
