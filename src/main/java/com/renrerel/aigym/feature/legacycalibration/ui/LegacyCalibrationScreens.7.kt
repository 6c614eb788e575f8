package com.renrerel.aigym.feature.legacycalibration.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.program.ui.kgText

import java.math.BigDecimal

private val LegacySurface = Color(0xFF16161A)
private val LegacyText = Color(0xFFF4F3F1)

@Composable
private fun LegacyLoadoutCard(
    weightKg: BigDecimal,
    barbell: LegacyCalibrationBarbellUi,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background so the fill gets the rounded corners, and padding comes after
    // it so the 18.dp inset is inside the coloured area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(LegacySurface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The caption uses the same kgText output as the large number, so both always show
        // identical weight text.
        Text(
            text = "СТАВИМ  ·  ${kgText(weightKg)} КГ",
            style = legacyMono(11.sp, FontWeight.SemiBold, tracking = 1.05.sp),
            color = LegacyText.copy(alpha = 0.45f),
        )
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = kgText(weightKg),
                style = aiGymTypography.headlineLarge.copy(
                    fontSize = 48.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-1.5).sp,
                ),
                color = LegacyText,
            )
            // The Row aligns children by their bottom edge, so the 7.dp bottom padding lifts the
            // small unit label above the bottom of the 48sp number.
            Text(
                text = "КГ",
                modifier = Modifier.padding(start = 5.dp, bottom = 7.dp),
                style = legacyMono(14.sp, FontWeight.SemiBold),
                color = LegacyText.copy(alpha = 0.45f),
            )
        }
        LegacyBarbellGraphic(barbell)
    }
}
