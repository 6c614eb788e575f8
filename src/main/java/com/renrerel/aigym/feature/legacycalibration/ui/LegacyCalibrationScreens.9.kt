package com.renrerel.aigym.feature.legacycalibration.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

// Draws a vector barbell as a row of colored plates on a bar, and draws
// each plate as a rectangle whose size and color depend on its weight.
@Composable private fun LegacyVectorBarbell(plates: List<BigDecimal>, modifier: Modifier = Modifier) {
    // A height of 104 dp fits the tallest plate (90 dp).
    Row(modifier.height(104.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(58.dp).height(9.dp).background(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.85f), Color.Gray))))
        Box(Modifier.width(7.dp).height(25.dp).background(Color.Gray, RoundedCornerShape(2.dp)))
        Row(Modifier.padding(start = 2.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
            // Plates are drawn in list order, left to right, from the collar outward. An empty
            // list shows only the bar and both stops.
            plates.forEach { LegacyPlate(it) }
        }
        Box(Modifier.width(8.dp).height(23.dp).background(Color.Gray, RoundedCornerShape(2.dp)))
    }
}
@Composable private fun LegacyPlate(weight: BigDecimal) {
    val value = weight.toFloat()
    // Bands are checked from heaviest down and the first match wins, so 22.5 draws at the 20 size
    // (20×86 dp). Anything under 2.5, including zero or negative, gets the smallest 8×45 dp box.
    val (width, height) = when { value >= 25f -> 22.dp to 90.dp; value >= 20f -> 20.dp to 86.dp; value >= 15f -> 18.dp to 82.dp; value >= 10f -> 16.dp to 76.dp; value >= 5f -> 13.dp to 64.dp; value >= 2.5f -> 10.dp to 54.dp; else -> 8.dp to 45.dp }
    // Colors repeat every fifth band: 25 and 5 are red, 20 and 2.5 blue, 15 and 1.25 yellow. A
    // 1.25 plate is yellow but keeps the smallest size.
    val color = when { value >= 25f -> Color(0xFFD62E29); value >= 20f -> Color(0xFF1F61C7); value >= 15f -> Color(0xFFE6B01F); value >= 10f -> Color(0xFF248F4D); value >= 5f -> Color(0xFFD62E29); value >= 2.5f -> Color(0xFF1F61C7); value >= 1.25f -> Color(0xFFE6B01F); else -> Color.White.copy(alpha = .46f) }
    Box(Modifier.width(width).height(height).background(color, RoundedCornerShape(3.dp)))
}
