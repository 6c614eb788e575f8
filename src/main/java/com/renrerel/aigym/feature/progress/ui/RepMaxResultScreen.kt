/*
 * Renders the result screen shown after a rep-max attempt: a caption, a headline chosen by
 * isNewRecord, a card with the estimated maximum in kilograms, and a continue button at the
 * bottom. The screen holds no state of its own. Every value comes from the caller, and the only
 * event it sends back is onContinue. The last row of the card depends on isNewRecord and
 * priorRecordKg together: a green gain badge, a note that the existing record still stands, or
 * nothing at all. Colours come from RepMaxDark and text styles from aiGymTypography.
 */
package com.renrerel.aigym.feature.progress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.progress.presentation.repMaxDefaultText
import com.renrerel.aigym.feature.progress.presentation.repMaxEstimateText

import java.math.BigDecimal

/**
 * deltaKg is read only on the new-record path with a prior record, so callers can pass any value
 * when no badge will be shown.
 */
@Composable
fun RepMaxResultScreen(
    isNewRecord: Boolean,
    estimateKg: BigDecimal,
    priorRecordKg: BigDecimal?,
    deltaKg: BigDecimal,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, so fillMaxSize, the dark background and the inner
    // padding are layered on top of whatever the caller passes in.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(RepMaxDark.background)
            .padding(start = 22.dp, top = 16.dp, end = 22.dp, bottom = 40.dp),
    ) {
        RepMaxCaption("РЕЗУЛЬТАТ ПОПЫТКИ")
        Text(
            text = if (isNewRecord) "Новый рекорд" else "Попытка учтена",
            modifier = Modifier.padding(top = 16.dp),
            color = RepMaxDark.text,
            style = aiGymTypography.headlineLarge.copy(
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.9).sp,
            ),
        )
        // The inner column draws the rounded surface before its own 20 dp padding, so the padding
        // falls inside the card. The 24 dp top padding is applied first and stays outside the
        // card.
        Column(
            modifier = Modifier
                .padding(top = 24.dp)
                .background(RepMaxDark.surface, RoundedCornerShape(18.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "РАСЧЁТНЫЙ МАКСИМУМ",
                color = RepMaxDark.caption,
                style = aiGymTypography.bodyMedium.copy(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 0.9.sp,
                ),
            )
            // Although the row's alignment is Top, both children call alignByBaseline. This lines
            // up the 48 sp number and the 18 sp unit on one text baseline instead of aligning
            // their top edges.
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = estimateKg.repMaxEstimateText(),
                    modifier = Modifier.alignByBaseline(),
                    color = RepMaxDark.text,
                    style = aiGymTypography.headlineLarge.copy(
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-1.5).sp,
                        lineHeight = 48.sp,
                    ),
                )
                Text(
                    text = "кг",
                    modifier = Modifier.alignByBaseline(),
                    color = RepMaxDark.text.copy(alpha = 0.55f),
                    style = aiGymTypography.titleMedium.copy(
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
            // Three outcomes are possible. A new record that beats a prior one shows the badge. A
            // weaker attempt with a prior record shows the retained-record note. When
            // priorRecordKg is null, nothing appears below the number, even for a first record.
            if (isNewRecord && priorRecordKg != null) {
                // The plus sign is hard-coded and added whatever the sign of deltaKg.
                RepMaxRecordBadge(
                    text = "+${deltaKg.repMaxDefaultText()} КГ К РЕКОРДУ",
                )
            } else if (priorRecordKg != null) {
                Text(
                    text = "Рекорд остаётся ${priorRecordKg.repMaxDefaultText()} кг. " +
                        "Более слабая попытка не снижает зафиксированный рекорд.",
                    color = RepMaxDark.secondary,
                    style = aiGymTypography.bodyMedium.copy(
                        fontSize = 13.5.sp,
                        lineHeight = 16.5.sp,
                    ),
                )
            }
        }
        // The fixed 16 dp spacer keeps a minimum gap above the button when content fills the
        // screen. The weighted spacer then takes any remaining height, which pins the button to
        // the bottom.
        Spacer(Modifier.height(16.dp))
        Spacer(Modifier.weight(1f))
        // The test tag lets UI tests locate the continue button.
        RepMaxPrimaryAction(
            title = "К прогрессу",
            onClick = onContinue,
            modifier = Modifier.testTag("rep_max.result.continue"),
        )
    }
}

/**
 * Draws a pill-shaped label: green text in a monospace font on a 14%-alpha green fill with 9 dp
 * rounded corners.
 */
@Composable
private fun RepMaxRecordBadge(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .background(RepMaxDark.green.copy(alpha = 0.14f), RoundedCornerShape(9.dp))
            .padding(horizontal = 11.dp, vertical = 7.dp),
        color = RepMaxDark.green,
        style = aiGymTypography.bodyMedium.copy(
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        ),
    )
}
