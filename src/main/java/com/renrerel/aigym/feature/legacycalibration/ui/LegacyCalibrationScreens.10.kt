package com.renrerel.aigym.feature.legacycalibration.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymTypography

/**
 * Text brightness sets the hierarchy by alpha alone: title 1.0, warning 0.75, bullet 0.65, detail
 * 0.60, eyebrow 0.45.
 */
private val LegacyText = Color(0xFFF4F3F1)
private val LegacyGreen = Color(0xFF6BE39A)
private val LegacyAmber = Color(0xFFF2B23E)

@Composable
private fun LegacyWarning(
    message: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(LegacyAmber.copy(alpha = 0.10f))
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // The 5.dp top padding centres the 9.dp dot on the first 18.sp text line: (18 - 9) / 2 =
        // 4.5, rounded up. At larger font scales the line grows but the dot stays put, so it sits
        // above centre. A 5.dp radius is over half of 9.dp, so the dot draws as a circle.
        Box(
            Modifier
                .padding(top = 5.dp)
                .size(9.dp)
                .background(LegacyAmber, RoundedCornerShape(5.dp)),
        )
        Text(
            message,
            Modifier.padding(start = 12.dp),
            color = LegacyText.copy(alpha = 0.75f),
            style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 18.sp),
        )
    }
}

@Composable
private fun LegacyBullet(text: String) {
    Row {
        // Same dot geometry as the warning. Change the top padding together with the 18.sp
        // lineHeight.
        Box(
            Modifier
                .padding(top = 5.dp)
                .size(9.dp)
                .background(LegacyGreen, RoundedCornerShape(5.dp)),
        )
        Text(
            text,
            Modifier.padding(start = 12.dp),
            color = LegacyText.copy(alpha = 0.65f),
            style = aiGymTypography.bodyMedium.copy(fontSize = 14.5.sp, lineHeight = 18.sp),
        )
    }
}

@Composable
private fun LegacyEyebrow(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier,
        color = LegacyText.copy(alpha = 0.45f),
        style = legacyMono(size = 11.sp, weight = FontWeight.Medium, tracking = 0.8.sp),
    )
}

@Composable
private fun LegacyTitle(text: String, modifier: Modifier = Modifier) {
    // The -0.9.sp tracking is 3% of the 30.sp size and tightens the large heading.
    Text(
        text,
        modifier,
        color = LegacyText,
        style = aiGymTypography.headlineLarge.copy(
            fontSize = 30.sp,
            lineHeight = 35.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-0.9).sp,
        ),
    )
}

@Composable
private fun LegacyDetail(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier,
        color = LegacyText.copy(alpha = 0.60f),
        style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 19.sp),
    )
}
