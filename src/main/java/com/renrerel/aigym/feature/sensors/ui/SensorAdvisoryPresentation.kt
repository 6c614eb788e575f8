/*
 * Renders sensor warnings as a vertical stack of dark cards with an amber dot. A connection
 * warning offers reconnect and continue actions, and a suspected miscalibration offers a calibrate
 * action. SensorAdvisories dispatches each sealed variant to its card and binds the advisory's id
 * into the reconnect and calibrate callbacks; continue carries no id. Both cards share
 * AdvisoryCard, AdvisoryDot, AdvisoryAction and advisoryText, so padding, colours and text metrics
 * match. The calibration card converts a resting magnitude in m/s² to g for display.
 */
package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymTypography
import java.util.Locale

/**
 * The id is handed back to onReconnect or onOpenCalibration to identify which advisory's action
 * was tapped.
 */
sealed interface SensorAdvisoryPresentation {
    val id: String

    data class Connection(
        override val id: String,
        val title: String,
        val detail: String,
        val reconnectTitle: String,
    ) : SensorAdvisoryPresentation

    data class Calibration(
        override val id: String,
        val sideLabel: String,
        val magnitudeMetersPerSecondSquared: Double,
    ) : SensorAdvisoryPresentation
}

/**
 * Divisor for m/s² to g, so a resting reading of 9.81 displays as 1.00 g.
 */
private const val STANDARD_GRAVITY = 9.81

@Composable
fun SensorAdvisories(
    advisories: List<SensorAdvisoryPresentation>,
    onReconnect: (id: String) -> Unit,
    onContinueTraining: () -> Unit,
    onOpenCalibration: (id: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list renders nothing, not even an empty column.
    if (advisories.isEmpty()) return
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Cards appear in list order. The when is exhaustive over the sealed interface, so a new
        // variant needs its own branch here.
        advisories.forEach { advisory ->
            when (advisory) {
                is SensorAdvisoryPresentation.Connection ->
                    ConnectionAdvisoryCard(
                        advisory = advisory,
                        onReconnect = { onReconnect(advisory.id) },
                        onContinueTraining = onContinueTraining,
                    )

                is SensorAdvisoryPresentation.Calibration ->
                    CalibrationAdvisoryCard(
                        calibration = advisory,
                        onCalibrate = { onOpenCalibration(advisory.id) },
                    )
            }
        }
    }
}

@Composable
private fun ConnectionAdvisoryCard(
    advisory: SensorAdvisoryPresentation.Connection,
    onReconnect: () -> Unit,
    onContinueTraining: () -> Unit,
) {
    AdvisoryCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AdvisoryDot()
            // weight(1f) gives the text column all the row width left after the dot.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    text = advisory.title,
                    color = AdvisoryText,
                    style = advisoryText(14.sp, FontWeight.SemiBold),
                )
                Text(
                    text = advisory.detail,
                    color = AdvisorySecondary,
                    style = advisoryText(12.sp),
                )
                Row(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    AdvisoryAction(advisory.reconnectTitle, AdvisoryGreen, onReconnect)
                    // Continue is not tied to the advisory id, so every connection card invokes
                    // the same callback.
                    AdvisoryAction("Продолжить", AdvisoryText, onContinueTraining)
                }
            }
        }
    }
}

@Composable
private fun CalibrationAdvisoryCard(
    calibration: SensorAdvisoryPresentation.Calibration,
    onCalibrate: () -> Unit,
) {
    AdvisoryCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AdvisoryDot()
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    text = "Похоже, ${calibration.sideLabel.lowercase(Locale.forLanguageTag("ru"))} датчик не откалиброван",
                    color = AdvisoryText,
                    style = advisoryText(14.sp, FontWeight.SemiBold),
                )
                Text(
                    text = "В покое показывает %.2f g вместо 1.00 g".format(
                        Locale.US,
                        calibration.magnitudeMetersPerSecondSquared / STANDARD_GRAVITY,
                    ),
                    color = AdvisorySecondary,
                    style = advisoryText(12.sp),
                )
            }
            // Unlike the connection card, the action sits beside the text column in the same row,
            // not below it.
            AdvisoryAction("Калибровать", AdvisoryGreen, onCalibrate)
        }
    }
}

@Composable
private fun AdvisoryCard(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(AdvisoryRaised, RoundedCornerShape(12.dp))
            .padding(14.dp),
    ) {
        content()
    }
}

@Composable
private fun AdvisoryDot() {
    // At default font scale the 14sp title has an 18sp line height, and (18 − 8) / 2 = 5, so the
    // 5dp top padding centres the 8dp dot on the title's first line.
    Box(
        modifier = Modifier
            .padding(top = 5.dp)
            .size(8.dp)
            .background(AdvisoryAmber, RoundedCornerShape(4.dp)),
    )
}

@Composable
private fun AdvisoryAction(title: String, color: Color, onClick: () -> Unit) {
    Text(
        text = title,
        modifier = Modifier.clickable(onClick = onClick),
        color = color,
        style = advisoryText(13.sp, FontWeight.SemiBold),
    )
}

/**
 * The line height is the font size plus 4, so 14sp text gets an 18sp line height and 12sp gets
 * 16sp.
 */
private fun advisoryText(size: TextUnit, weight: FontWeight = FontWeight.Normal): TextStyle =
    aiGymTypography.bodyMedium.copy(
        fontSize = size,
        fontWeight = weight,
        lineHeight = (size.value + 4).sp,
    )

private val AdvisoryRaised = Color(0xFF111114)
private val AdvisoryText = Color(0xFFF4F3F1)
/**
 * Secondary text is the primary text colour at 60% alpha.
 */
private val AdvisorySecondary = AdvisoryText.copy(alpha = 0.6f)
private val AdvisoryGreen = Color(0xFF6BE39A)
private val AdvisoryAmber = Color(0xFFF2B23E)
