/*
 * Renders a bench-press set's per-rep metrics as a column of cards: a velocity chart, a grid of
 * lift phases per rep, and two side-by-side trend cards for range of motion and lowering time.
 * BenchSetMetrics is the entry point; it turns each rep into optional points and passes them to
 * the private cards. Every card draws inside the shared BenchMetricCard frame and shows
 * BenchUnmeasuredNote when nothing was measured. flaggedRepNumbers goes only to the velocity card,
 * while onOpenMovement is called with a rep number and segment key when a phase cell is tapped.
 */
package com.renrerel.aigym.feature.history.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.feature.history.BenchRepRead

// Lift segment keys paired with their display labels, bottom to top.
private val BenchSegments = listOf(
    "LOWER" to "С груди",
    "MIDDLE" to "Середина",
    "UPPER" to "Дожим",
)

@Composable
internal fun BenchSetMetrics(
    reps: List<BenchRepRead>,
    flaggedRepNumbers: Set<Int>,
    onOpenMovement: (Int, String) -> Unit,
) {
    // An empty rep list draws nothing at all, not even the caption.
    if (reps.isEmpty()) return

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BenchCaption("ПОКАЗАТЕЛИ ПОДХОДА")
        BenchVelocityCard(reps, flaggedRepNumbers)
        BenchPhaseCard(reps, onOpenMovement)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both trend cards keep one entry per rep, null where the value is unavailable, so the
            // card can count measured reps against the total; a romM of 0.42 becomes a point with
            // value 42.
            BenchTrendCard(
                title = "Амплитуда",
                unit = "см",
                values = reps.map { read ->
                    // Range of motion is stored in metres; shown in centimetres.
                    read.romM.availableValue()?.let { BenchPoint(read.repNumber, it * 100f) }
                },
            )
            BenchTrendCard(
                title = "Опускание",
                unit = "с",
                values = reps.map { read ->
                    read.eccentricDurationS.availableValue()?.let { BenchPoint(read.repNumber, it) }
                },
            )
        }
    }
}

@Composable
private fun BenchVelocityCard(
    reps: List<BenchRepRead>,
    flaggedRepNumbers: Set<Int>,
) {
    BenchMetricCard("Скорость повторов") {
        // Unlike the trend cards, reps without a velocity are dropped here, so the chart receives
        // only measured points.
        val points = reps.mapNotNull { read ->
            read.meanConcentricVelocityMps.availableValue()?.let { BenchPoint(read.repNumber, it) }
        }
        if (points.isEmpty()) {
            BenchUnmeasuredNote("Скорость повторов не измерена на этой записи")
        } else {
            BenchVelocityChart(points, flaggedRepNumbers)
            // The legend for the highlighted reps appears only when at least one rep number is
            // flagged.
            if (flaggedRepNumbers.isNotEmpty()) {
                Text(
                    "Оранжевым — повторы с замедлением в части подъёма.",
                    color = BenchAnalysisStyle.Caption,
                    style = BenchMono11,
                )
            }
        }
    }
}

@Composable
private fun BenchPhaseCard(
    reps: List<BenchRepRead>,
    onOpenMovement: (Int, String) -> Unit,
) {
    BenchMetricCard("Где замедлялся подъём") {
        // The grid is drawn if any rep has at least one measured segment; otherwise the whole card
        // shows only the unmeasured note.
        val hasSummaryTiming = reps.any { read ->
            BenchSegments.any { (segment) -> read.phaseAvailable(segment) }
        }
        if (hasSummaryTiming) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // One row per segment, drawn in list order, so the LOWER row comes first and UPPER
                // last.
                BenchSegments.forEach { (segment, label) ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            label,
                            modifier = Modifier.width(74.dp),
                            color = BenchAnalysisStyle.Secondary,
                            style = BenchBody14.copy(fontSize = 12.sp),
                        )
                        // Each rep gets an equal-weight cell, so the columns stay aligned with the
                        // rep-number row below whatever the rep count.
                        reps.forEach { read ->
                            val available = read.phaseAvailable(segment)
                            // Every cell, grey ones included, calls onOpenMovement with the rep
                            // number and the segment key such as "UPPER", not the display label.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(24.dp)
                                    .background(
                                        when {
                                            // The order of the cases matters: an unmeasured
                                            // segment stays grey even if stickingRegion names it.
                                            // A measured segment is amber when it equals
                                            // stickingRegion and green otherwise, so with
                                            // stickingRegion "MIDDLE" only a measured MIDDLE cell
                                            // turns amber.
                                            !available -> BenchAnalysisStyle.Caption.copy(alpha = 0.25f)
                                            read.stickingRegion == segment -> BenchAnalysisStyle.Amber
                                            else -> BenchAnalysisStyle.Green
                                        },
                                        RoundedCornerShape(4.dp),
                                    )
                                    .clickable { onOpenMovement(read.repNumber, segment) },
                            )
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The spacer matches the 74.dp label column, so each rep number sits under its
                    // own column of cells.
                    Spacer(Modifier.width(74.dp))
                    reps.forEach { read ->
                        Text(
                            read.repNumber.toString(),
                            modifier = Modifier.weight(1f),
                            color = BenchAnalysisStyle.Caption,
                            textAlign = TextAlign.Center,
                            style = BenchMono10,
                        )
                    }
                }
            }
            Text(
                "Нажмите на фазу, чтобы разобрать её ниже.",
                color = BenchAnalysisStyle.Caption,
                style = BenchMono11,
            )
            // The grey legend is shown only if some rep lacks at least one of the three segments.
            if (reps.any { read ->
                    BenchSegments.any { (segment) -> !read.phaseAvailable(segment) }
                }
            ) {
                Text(
                    "Серым — фаза, которую эта запись не измерила.",
                    color = BenchAnalysisStyle.Caption,
                    style = BenchMono11,
                )
            }
        } else {
            BenchUnmeasuredNote("Фазы подъёма не измерены на этой записи")
        }
    }
}

@Composable
private fun RowScope.BenchTrendCard(
    title: String,
    unit: String,
    values: List<BenchPoint?>,
) {
    // filterNotNull keeps rep order, so first and last are the earliest and latest measured reps;
    // for 40, 42 and 45 cm the summary uses 40 and 45 with zero decimals.
    val known = values.filterNotNull()
    // Centimetres are shown without decimals, other units with one.
    val summary = if (known.size >= 2) {
        "${decimalText(known.first().value, if (unit == "см") 0 else 1)} → " +
            "${decimalText(known.last().value, if (unit == "см") 0 else 1)} $unit"
    } else {
        // With fewer than two measured reps there is no start-to-end summary, and the header shows
        // the title alone.
        null
    }
    // Weight 1f splits the row evenly between the two trend cards; the summary is stacked under
    // the title because each card is half width.
    BenchMetricCard(
        title = title,
        modifier = Modifier.weight(1f),
        caption = summary,
        stackedCaption = true,
    ) {
        if (known.isEmpty()) {
            BenchUnmeasuredNote("Не измерено на этой записи")
        } else {
            BenchTrendChart(known, unit)
            // The count note appears only when some rep was unmeasured, for example 3 of 5.
            if (known.size < values.size) {
                Text(
                    "Измерено повторов: ${known.size} из ${values.size}",
                    color = BenchAnalysisStyle.Caption,
                    style = BenchMono11,
                )
            }
        }
    }
}

/**
 * Shared frame for every card here: a rounded surface with padding, a header of title and optional
 * caption, then the caller's content.
 */
@Composable
fun BenchMetricCard(
    title: String,
    modifier: Modifier = Modifier,
    caption: String? = null,
    stackedCaption: Boolean = false,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier
            .background(BenchAnalysisStyle.Surface, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The stacked layout needs both a caption and stackedCaption; a null caption with
        // stackedCaption true falls through to the row layout, which then shows the title alone.
        if (caption != null && stackedCaption) {
            // Caption below the title when the card is too narrow for a single row.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    title,
                    color = BenchAnalysisStyle.Text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = BenchMetricTitle,
                )
                Text(
                    caption,
                    color = BenchAnalysisStyle.Secondary,
                    style = BenchMono13Semi,
                )
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted title is measured after the unweighted caption, so it takes only
                // the width left over and ellipsizes rather than pushing the caption out.
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = BenchAnalysisStyle.Text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = BenchMetricTitle,
                )
                if (caption != null) {
                    Text(
                        caption,
                        color = BenchAnalysisStyle.Secondary,
                        style = BenchMono13Semi,
                    )
                }
            }
        }
        // Content is drawn beneath the header, 10.dp below it, inside the same padded surface.
        content()
    }
}

@Composable
fun BenchUnmeasuredNote(text: String) {
    Text(
        text,
        color = BenchAnalysisStyle.Caption,
        style = BenchBody13,
    )
}
