package com.renrerel.aigym.feature.legacycalibration.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymTypography

private val LegacyBackground = Color(0xFF0A0A0B)
private val LegacyText = Color(0xFFF4F3F1)
private val LegacyCritical = Color(0xFFF2603E)

@Composable
fun LegacyCalibrationRejectedScreen(
    ordinal: Int,
    rejectionReason: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The background comes before the padding, so the colour fills the padded edges too.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LegacyBackground)
            .padding(horizontal = 22.dp)
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LegacyEyebrow("КАЛИБРОВКА · СТУПЕНЬ $ordinal", Modifier.padding(top = 16.dp))
        // Both spacers carry weight 1f, so leftover height splits evenly and the status block
        // stays vertically centred between the eyebrow and the retry button.
        Spacer(Modifier.weight(1f))
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // A corner radius of half the 12 dp size, 6 dp, makes this box a circle.
            Box(
                Modifier
                    .size(12.dp)
                    .background(LegacyCritical, RoundedCornerShape(6.dp))
            )
            // Letter spacing of -0.56 sp is -2% of the 28 sp font size.
            Text(
                text = "Ступень отклонена",
                color = LegacyText,
                style = aiGymTypography.headlineLarge.copy(
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.56).sp,
                ),
            )
            LegacyDetail(rejectionReason)
        }
        Spacer(Modifier.weight(1f))
        LegacyPrimaryButton(
            "Повторить ступень $ordinal",
            "legacy_calibration.rejected.retry",
            onRetry,
        )
    }
}
