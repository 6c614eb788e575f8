package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymTypography

private val SensorsDarkText = Color(0xFF212325)

/**
 * Line height equals font size, which keeps single-line monospace text tight.
 */
private fun mono(size: TextUnit): TextStyle = aiGymTypography.bodyMedium.copy(
    fontSize = size,
    fontWeight = FontWeight.Medium,
    fontFamily = FontFamily.Monospace,
    letterSpacing = 0.8.sp,
    lineHeight = size,
)

/**
 * Line height is size plus 3, so 24.sp gives 27.sp; size must be in sp, since an em value would be
 * read as sp.
 */
private fun darkTitle(size: TextUnit, weight: FontWeight = FontWeight.SemiBold): TextStyle = aiGymTypography.titleLarge.copy(
    fontSize = size,
    fontWeight = weight,
    lineHeight = (size.value + 3).sp,
)

/**
 * Line height is size plus 4, so the 15.sp button label gets 19.sp.
 */
private fun darkBody(size: TextUnit, weight: FontWeight = FontWeight.Normal): TextStyle = aiGymTypography.bodyMedium.copy(
    fontSize = size,
    fontWeight = weight,
    lineHeight = (size.value + 4).sp,
)

@Composable
private fun DarkSecondary(title: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    MutedSecondary(title, onClick, modifier)
}

@Composable
private fun MutedSecondary(title: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .border(2.dp, SensorsDarkText, RoundedCornerShape(25.dp))
            .clip(RoundedCornerShape(25.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            color = SensorsDarkText,
            textAlign = TextAlign.Center,
            style = darkBody(15.sp, FontWeight.Medium),
        )
    }
}
