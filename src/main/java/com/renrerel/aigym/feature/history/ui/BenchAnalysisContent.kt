/*
 * Renders the phase-analysis section of a history entry in Compose. A heading always comes first.
 * Under it, the current analysis state picks a loading row, an error box with a retry action, or
 * the ready result. The ready view stacks, in order, an optional decision card, an optional
 * summary line, the set metrics and a list of findings. The shared text styles at the top give
 * every block the same monospace captions and body sizes.
 */
package com.renrerel.aigym.feature.history.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.feature.history.BenchAnalysisRead
import com.renrerel.aigym.feature.history.BenchFindingRead
import com.renrerel.aigym.feature.history.HistoryStore

/**
 * Section headings drawn by BenchCaption use this style: 10sp monospace at medium weight, with
 * wide letter spacing and a tight 12sp line height.
 */
internal val BenchCaptionStyle = TextStyle(
    fontSize = 10.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = FontFamily.Monospace,
    letterSpacing = 0.9.sp,
    lineHeight = 12.sp,
)

internal val BenchMono10 = TextStyle(
    fontSize = 10.sp,
    fontFamily = FontFamily.Monospace,
    lineHeight = 12.sp,
)

internal val BenchMono11 = TextStyle(
    fontSize = 11.sp,
    fontFamily = FontFamily.Monospace,
    lineHeight = 13.sp,
)

internal val BenchMono13Semi = TextStyle(
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold,
    fontFamily = FontFamily.Monospace,
    lineHeight = 16.sp,
)

internal val BenchBody14 = TextStyle(fontSize = 14.sp, lineHeight = 18.sp)
/**
 * Fractional sizes are valid sp values, so this sits half a step below BenchBody14 and keeps the
 * same 3sp gap between font size and line height.
 */
internal val BenchBody13 = TextStyle(fontSize = 13.5.sp, lineHeight = 16.5.sp)
internal val BenchSummary = TextStyle(fontSize = 14.sp, lineHeight = 18.sp)
internal val BenchDecisionTitle = TextStyle(
    fontSize = 17.sp,
    fontWeight = FontWeight.Bold,
    lineHeight = 21.sp,
)
internal val BenchMetricTitle = TextStyle(
    fontSize = 15.sp,
    fontWeight = FontWeight.SemiBold,
    lineHeight = 19.sp,
)
internal val BenchSecondaryAction = TextStyle(
    fontSize = 15.sp,
    fontWeight = FontWeight.Medium,
    lineHeight = 19.sp,
)

/**
 * The caption is drawn before the state switch, so in the Idle state the section shows only its
 * heading. Retry and movement taps are passed straight down to the error and ready views.
 */
@Composable
internal fun BenchAnalysisContent(
    analysisState: HistoryStore.AnalysisState,
    onRetry: () -> Unit,
    onOpenMovement: (setId: Int, movementKey: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BenchCaption("АНАЛИЗ ПО ФАЗАМ")
        when (analysisState) {
            HistoryStore.AnalysisState.Idle -> Unit
            HistoryStore.AnalysisState.Loading -> BenchLoading()
            HistoryStore.AnalysisState.Error -> BenchError(onRetry)
            is HistoryStore.AnalysisState.Ready -> BenchReady(analysisState.value, onOpenMovement)
        }
    }
}

@Composable
private fun BenchLoading() {
    // The spinner is top-aligned rather than centred, so it stays level with the first line of the
    // message when the text wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BenchAnalysisStyle.Raised, RoundedCornerShape(14.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = BenchAnalysisStyle.Green,
            strokeWidth = 2.dp,
        )
        Text(
            text = "Анализ обрабатывается...",
            color = BenchAnalysisStyle.Secondary,
            style = BenchBody14,
        )
    }
}

@Composable
private fun BenchError(onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BenchAnalysisStyle.Raised, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "Не удалось загрузить анализ.",
            color = BenchAnalysisStyle.Secondary,
            style = BenchBody14,
        )
        // The clickable comes before the padding, so the whole 44dp-high row reacts to taps,
        // including the 12dp above the text.
        Text(
            text = "Повторить",
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clickable(onClick = onRetry)
                .padding(top = 12.dp),
            color = BenchAnalysisStyle.Secondary,
            style = BenchSecondaryAction,
        )
    }
}

@Composable
private fun BenchReady(
    read: BenchAnalysisRead,
    onOpenMovement: (setId: Int, movementKey: String) -> Unit,
) {
    // Blocks appear in this order: decision, summary, metrics, findings. Flagged reps come only
    // from stage findings and are merged into a set. For example, stages with reps [2,3] and [3,5]
    // give {2,3,5}. Null stages flag no rep.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The decision card is left out entirely when the read has no decision, so no empty
        // surface is drawn.
        read.decision?.let {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(BenchAnalysisStyle.Surface, RoundedCornerShape(14.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(text = it.title, color = BenchAnalysisStyle.Text, style = BenchDecisionTitle)
                Text(text = it.text, color = BenchAnalysisStyle.Secondary, style = BenchBody13)
            }
        }

        read.summaryText?.let {
            // The text colour at 75% alpha sets the summary below the decision card in emphasis,
            // while it keeps the same 14sp size as the body.
            Text(
                text = it,
                color = BenchAnalysisStyle.Text.copy(alpha = 0.75f),
                style = BenchSummary,
            )
        }

        // Only stage findings mark reps in the metrics block.
        BenchSetMetrics(
            reps = read.reps,
            flaggedRepNumbers = read.stages.orEmpty()
                .flatMap { it.repNumbers }
                .toSet(),
            onOpenMovement = onOpenMovement,
        )

        // Findings are listed as all stage findings, then side findings, then the trajectory
        // finding last. Null lists and a null trajectory add nothing. The heading is shown only if
        // at least one finding remains.
        val findings = read.stages.orEmpty() + read.sides.orEmpty() + listOfNotNull(read.trajectory)
        if (findings.isNotEmpty()) {
            BenchCaption("ЧТО ВЫДЕЛИЛОСЬ")
            findings.forEach { BenchFinding(it) }
        }
    }
}

@Composable
private fun BenchFinding(read: BenchFindingRead) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BenchAnalysisStyle.Surface, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(text = read.title, color = BenchAnalysisStyle.Text, style = BenchMetricTitle)
        Text(text = read.text, color = BenchAnalysisStyle.Secondary, style = BenchBody13)
        // The repetition line is drawn only when the finding names reps. The numbers are formatted
        // by findingsRepNumbers before display.
        if (read.repNumbers.isNotEmpty()) {
            Text(
                text = "Повторы: ${findingsRepNumbers(read.repNumbers)}",
                color = BenchAnalysisStyle.Caption,
                style = BenchMono11,
            )
        }
    }
}

/**
 * BenchCaption is internal rather than private, so other screens in this module can draw headings
 * with the same caption colour and style.
 */
@Composable
internal fun BenchCaption(text: String) {
    Text(text = text, color = BenchAnalysisStyle.Caption, style = BenchCaptionStyle)
}
