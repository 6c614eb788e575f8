package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver is what allows weight(1f), sharing the row's width equally among the
 * buttons.
 */
@Composable
private fun RowScope.AssignmentSideButton(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Text(
        text = text,
        style = darkBody(13.5.sp, FontWeight.SemiBold),
        color = if (selected) SensorsDark else SensorsDarkText,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .weight(1f)
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) SensorsDarkText else Color.Black.copy(alpha = 0.07f))
            .clickable(onClick = onClick)
            .padding(top = 10.dp)
    )
}

private val SensorsDark = Color.White
private val SensorsDarkText = Color(0xFF212325)
