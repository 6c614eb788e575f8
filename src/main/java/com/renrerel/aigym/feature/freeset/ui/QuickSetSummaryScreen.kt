/*
 * Draws the screen shown after a quick set is recorded: a header with the exercise title, weight
 * and rep count, a card with the set's velocity analysis or a fallback message, then a primary
 * "next set" button and a plainer "done" action. The screen passes the summary and the optional
 * retry callback to QuickAnalysisCard, which picks one of three states. QuickMetric, QuickPrimary
 * and QuickText are the building blocks reused across those states. Every number is formatted with
 * Locale.US, so decimals use a dot whatever the device locale.
 */
package com.renrerel.aigym.feature.freeset.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Passing null for onRetryAnalysis hides the retry button, even when the summary says a retry is
 * possible.
 */
@Composable
fun QuickSetSummaryScreen(
    summary: QuickSetSummaryUi,
    exerciseTitle: String,
    onNextSet: () -> Unit,
    onDone: () -> Unit,
    onRetryAnalysis: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Padding comes after verticalScroll, so it sits inside the scrolling content and scrolls with
    // it. The background is applied first, so it fills the whole screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(FreeSetColors.background)
            .verticalScroll(rememberScrollState())
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "ПОДХОД ЗАПИСАН",
            color = FreeSetColors.muted,
            style = freeMono(11, FontWeight.Medium, letterSpacing = 0.8),
        )
        Text(exerciseTitle, color = FreeSetColors.text, style = freeInter(30, FontWeight.Bold))
        // For example, weightKg 82.5 and repCount 6 give "82.5 кг · 6 повт.".
        Text(
            "${String.format(Locale.US, "%.1f", summary.weightKg)} кг · ${summary.repCount} повт.",
            color = FreeSetColors.secondary,
            style = freeInter(16, FontWeight.Normal),
        )
        QuickAnalysisCard(summary, onRetry = onRetryAnalysis)
        QuickPrimary("Следующий подход", onNextSet)
        // A lower-emphasis action than QuickPrimary. Because padding follows clickable, the 14dp
        // vertical padding is part of the tappable area, and fillMaxWidth makes the whole row
        // respond to taps.
        Text(
            "Готово",
            modifier = Modifier.fillMaxWidth()
                .clickable(onClick = onDone)
                .padding(vertical = 14.dp),
            color = FreeSetColors.text,
            textAlign = TextAlign.Center,
            style = freeInter(16, FontWeight.SemiBold),
        )
    }
}

/**
 * Picks one of three states. If an analysis exists, it lists the metrics. If there is none but a
 * retry is allowed and a callback was given, it shows a retry prompt. Otherwise it shows a fixed
 * message.
 */
@Composable
private fun QuickAnalysisCard(summary: QuickSetSummaryUi, onRetry: (() -> Unit)?) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(FreeSetColors.card)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val analysis = summary.analysis
        if (analysis != null) {
            QuickText(
                "СКОРОСТЬ ПО ПОВТОРЕНИЯМ",
                quickMono(11, FontWeight.Medium, 0.8),
                FreeSetColors.text.copy(alpha = 0.45f),
            )
            // Produces one row per rep, labelled from 1. A null velocity becomes a dash, so [0.61,
            // null] shows "0.61 м/с" for rep 1 and "—" for rep 2.
            analysis.perRepMeanConcentricVelocityMps.forEachIndexed { index, value ->
                QuickMetric("Повтор ${index + 1}", value?.let { "${String.format(Locale.US, "%.2f", it)} м/с" } ?: "—")
            }
            // This metric and the two loss percentages below appear only when non-null. Missing
            // values leave no row.
            analysis.fastestMeanConcentricVelocityMps?.let {
                QuickMetric("Лучшая средняя скорость", "${String.format(Locale.US, "%.2f", it)} м/с")
            }
            analysis.velocityLossPct?.let {
                QuickMetric("Потеря внутри подхода", "${String.format(Locale.US, "%.1f", it)}%")
            }
            analysis.crossSetVelocityLossPct?.let {
                QuickMetric("Потеря между подходами", "${String.format(Locale.US, "%.1f", it)}%")
            }
            // Copied into a local so that the null check below smart-casts the value.
            val estimatedOneRm = analysis.estimated1RmKg
            if (estimatedOneRm != null) {
                QuickMetric("Оценка 1ПМ", "${String.format(Locale.US, "%.1f", estimatedOneRm)} кг", emphasized = true)
                // The percentage load rows appear only when a 1RM estimate exists. A non-empty
                // loadEstimates list is ignored otherwise.
                analysis.loadEstimates.forEach {
                    QuickMetric("${it.percentage}%", "${String.format(Locale.US, "%.1f", it.weightKg)} кг")
                }
            } else {
                QuickText("Недостаточно данных о скорости для оценки 1ПМ", quickText(17, FontWeight.Normal), FreeSetColors.text.copy(alpha = 0.7f))
            }
        } else if (summary.canRetryAnalysis && onRetry != null) {
            // Reached only when the analysis is null, summary.canRetryAnalysis is true and onRetry
            // is non-null.
            QuickText("Подход сохранён. Не удалось получить разбор скорости.", quickText(17, FontWeight.Normal), FreeSetColors.text.copy(alpha = 0.7f))
            QuickPrimary("Повторить разбор", onRetry)
        } else {
            // If the summary gives no explanation text, this falls back to the same message shown
            // when the 1RM estimate is missing.
            QuickText(
                summary.analysisUnavailableText ?: "Недостаточно данных о скорости для оценки 1ПМ",
                quickText(17, FontWeight.Normal),
                FreeSetColors.text.copy(alpha = 0.7f),
            )
        }
    }
}

/**
 * The title takes all the width left over through weight(1f). The value keeps its natural width on
 * a single line, so long titles wrap while values stay right-aligned. Setting emphasized bolds
 * only the value.
 */
@Composable
private fun QuickMetric(title: String, value: String, emphasized: Boolean = false) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = FreeSetColors.secondary,
            style = freeInter(15, FontWeight.Normal),
        )
        Text(
            value,
            color = FreeSetColors.text,
            maxLines = 1,
            style = freeInter(15, if (emphasized) FontWeight.Bold else FontWeight.Medium),
        )
    }
}

@Composable
private fun QuickPrimary(title: String, action: () -> Unit) {
    // Clipping before background and clickable keeps both the green fill and the press ripple
    // rounded. The inner vertical padding sets the button's height. The text uses the screen
    // background colour so it contrasts with the green.
    Text(
        title,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(FreeSetColors.green)
            .clickable(onClick = action)
            .padding(vertical = 16.dp),
        color = FreeSetColors.background,
        textAlign = TextAlign.Center,
        style = freeInter(16, FontWeight.Bold),
    )
}

@Composable
private fun QuickText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        style = style,
    )
}

/**
 * Inter text style whose letter spacing defaults to 0.0.
 */
private fun quickText(size: Int, weight: FontWeight, letterSpacing: Double = 0.0): TextStyle =
    freeInter(size, weight, letterSpacing = letterSpacing)

/**
 * Monospace counterpart of quickText.
 */
private fun quickMono(size: Int, weight: FontWeight, letterSpacing: Double = 0.0): TextStyle =
    freeMono(size, weight, letterSpacing = letterSpacing)
