/*
 * Renders a full-screen dark sheet of one-rep-max estimates. It has a fixed header row with a
 * centred title and a close action, then a scrolling column with a caption and one card per
 * estimate in the order given. Each card shows the estimate, the reps and load it came from, and a
 * badge when the set was declared near failure. All kilogram values are formatted by soloKgText,
 * which rounds to one decimal place and uses a comma as the decimal separator.
 */
package com.renrerel.aigym.feature.progress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.home.model.SoloVbtStrengthEstimateRead
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Palette shared by the sheet and its cards. The caption and secondary colours are the text colour
 * with lowered alpha, so they stay tied to it.
 */
private val EstimateBackground = Color(0xFF0A0A0B)
private val EstimateSurface = Color(0xFF16161A)
private val EstimateText = Color(0xFFF4F3F1)
private val EstimateCaption = EstimateText.copy(alpha = 0.45f)
private val EstimateSecondary = EstimateText.copy(alpha = 0.60f)
private val EstimateGreen = Color(0xFF6BE39A)

/**
 * Neither sorts nor filters estimates. An empty list shows only the header and the caption.
 * onClose is called only by the close text in the header.
 */
@Composable
fun StrengthEstimatesSheet(
    estimates: List<SoloVbtStrengthEstimateRead>,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(EstimateBackground),
        verticalArrangement = Arrangement.Top,
    ) {
        // The padding is the same on both sides, so centring the title inside this box keeps it
        // centred on the screen. The close action is pinned to the right edge of the same box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = "Оценки 1RM",
                modifier = Modifier.align(Alignment.Center),
                color = EstimateText,
                style = aiGymTypography.titleMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            )
            // clickable makes the text a tap target. The semantics block gives it a button role
            // and its own spoken label, so screen readers treat it as a button. The test tag lets
            // UI tests find it.
            Text(
                text = "Закрыть",
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .clickable(onClick = onClose)
                    .testTag("history.progress.estimates.close")
                    .semantics {
                        role = Role.Button
                        contentDescription = "Закрыть оценки 1RM"
                    },
                color = EstimateGreen,
                style = aiGymTypography.bodyMedium.copy(fontWeight = FontWeight.Medium),
            )
        }
        // weight(1f) gives the list all the height left under the 44dp header. Because
        // verticalScroll comes before padding, the padding sits inside the scrolled content and
        // moves with it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "ИСТОРИЯ ОЦЕНОК",
                color = EstimateCaption,
                style = aiGymTypography.bodyMedium.copy(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 0.9.sp,
                ),
            )
            // Cards are composed in list order with no key.
            estimates.forEach { StrengthEstimateCard(it) }
        }
    }
}

@Composable
private fun StrengthEstimateCard(read: SoloVbtStrengthEstimateRead) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(EstimateSurface, RoundedCornerShape(14.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An 8dp square with 4dp corners draws as a round dot.
        Box(Modifier.size(8.dp).background(EstimateGreen, RoundedCornerShape(4.dp)))
        // Giving this column weight(1f) takes up the free width, which pushes the optional badge
        // to the right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = "${read.estimateDisplayKg.soloKgText()} кг",
                color = EstimateText,
                style = aiGymTypography.bodyMedium.copy(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                ),
            )
            // For completedReps 5 and actualLoadKg 80.00, this reads "5 повт. с 80 кг".
            Text(
                text = "${read.completedReps} повт. с ${read.actualLoadKg.soloKgText()} кг",
                color = EstimateSecondary,
                style = aiGymTypography.bodyMedium.copy(fontSize = 12.sp),
            )
        }
        // The badge appears only when declaredNearFailure is true. Without it, the row holds just
        // the dot and the text column.
        if (read.declaredNearFailure) {
            Text(
                text = "1ПМ",
                modifier = Modifier
                    .background(EstimateGreen.copy(alpha = 0.14f), RoundedCornerShape(9.dp))
                    .padding(horizontal = 11.dp, vertical = 7.dp),
                color = EstimateGreen,
                style = aiGymTypography.bodyMedium.copy(
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                ),
            )
        }
    }
}

/**
 * HALF_EVEN rounds ties to the even digit, so 102.25 becomes "102,2" and 82.55 becomes "82,6".
 * 100.00 is first set to 100.0, and stripTrailingZeros then gives 1E+2. toPlainString turns that
 * into "100", where toString would print the exponent form.
 */
private fun BigDecimal.soloKgText(): String =
    setScale(1, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString().replace('.', ',')
