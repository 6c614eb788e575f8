package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.getAiGymTypography

@Composable
private fun SensorsNavigationHeader(onBack: () -> Unit) {
    // The arrow's -5dp offset pulls its 44dp tap area to 3dp from the left edge, partly into the
    // 8dp padding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(49.dp)
            .padding(horizontal = 8.dp),
    ) {
        // Back arrow drawn as a left-pointing chevron
        Canvas(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = (-5).dp)
                .size(44.dp)
                .clickable(onClick = onBack),
        ) {
            // Both strokes are placed relative to this vertical centre, so the arrow stays centred
            // if the canvas size changes.
            val y = size.height / 2f
            // Upper arm runs to the tip at (16dp, y); the arrow is 11dp wide and 18dp tall.
            drawLine(
                color = Color.Black,
                start = Offset(27.dp.toPx(), y - 9.dp.toPx()),
                end = Offset(16.dp.toPx(), y),
                strokeWidth = 2.5.dp.toPx(),
                cap = StrokeCap.Round,
            )
            // Starts at the same tip point, so with round caps the two arms meet without a notch.
            drawLine(
                color = Color.Black,
                start = Offset(16.dp.toPx(), y),
                end = Offset(27.dp.toPx(), y + 9.dp.toPx()),
                strokeWidth = 2.5.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
        // Centred on the whole Box rather than placed after the arrow, so the title stays centred
        // across the full width.
        Text(
            text = "Датчики",
            modifier = Modifier.align(Alignment.Center),
            color = Color.Black,
            style = getAiGymTypography().titleLarge.copy(
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
            ),
        )
    }
}
