/*
 * Builds the Compose UI for a workout's detail screen: summary stats, a bar chart of mean velocity
 * per set, rows for individual sets and a list of sets that have analysis. WorkoutOverview
 * flattens every exercise's sets and passes them to MeanVelocityChart. That chart turns each set's
 * rep velocities into an (ordinal, mean) point and hands any non-empty result to VelocityPlot,
 * which scales the axis and draws bars, gridlines and labels. HistorySetRow draws one set and
 * forwards its setId to onOpenAnalysis when analysis is allowed; AnalysisIdle reuses it for sets
 * listed in benchAnalysisSetIds. No state is kept, so everything is recomputed from the read
 * models on each composition.
 */
package com.renrerel.aigym.feature.history.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymMetric30Bold
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.history.HistorySetRead
import com.renrerel.aigym.feature.history.WorkoutDetailRead
import java.math.BigDecimal
import java.util.Locale

/**
 * Palette shared by every composable below, so changing a value here restyles the whole screen.
 */
private val DetailInk = Color(0xFF222222)
private val DetailCard = Color(0xFFF0F0F0)
private val DetailSecondary = Color(0xFF8A8A8E)
private val DetailPurple = Color(0xFF3F2BF4)
private val DetailDivider = Color(0xFFDDDDDD)

@Composable
fun WorkoutOverview(detail: WorkoutDetailRead) {
    // Sets are concatenated in exercise order, and the chart shows its bars in this same order.
    val sets = detail.exercises.flatMap { it.sets }
    // The set count is summed from each exercise's setCount rather than taken from the size of the
    // flattened list.
    val totalSets = detail.exercises.sumOf { it.setCount }
    // The fold starts from BigDecimal.ZERO, so an empty exercise list gives 0 and the sum stays
    // exact decimal arithmetic instead of floating point.
    val tonnage = detail.exercises.fold(BigDecimal.ZERO) { acc, exercise ->
        acc + exercise.tonnageKg
    }
    Column(verticalArrangement = Arrangement.spacedBy(25.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(40.dp)) {
                // The 1RM and Время tiles always show a dash; nothing from detail feeds them.
                WorkoutStat(label = "1RM", value = "—", modifier = Modifier.weight(1f))
                WorkoutStat(label = "Время", value = "—", modifier = Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(40.dp)) {
                WorkoutStat(label = "Подходы", value = totalSets.toString(), modifier = Modifier.weight(1f))
                WorkoutStat(label = "Тоннаж", value = "${kg(tonnage)} кг", modifier = Modifier.weight(1f))
            }
        }
        MeanVelocityChart(sets = sets)
        // The heading appears only when there is at least one set; offset moves it 15dp down when
        // drawn without changing the space the Column measures for it.
        if (sets.isNotEmpty()) {
            Text(
                text = "История подходов",
                color = DetailInk,
                style = aiGymTypography.titleMedium
                    .copy(fontSize = 18.sp),
                modifier = Modifier.offset(y = 15.dp),
            )
        }
    }
}

@Composable
private fun WorkoutStat(label: String, value: String, modifier: Modifier) {
    Column(
        modifier = modifier.heightIn(min = 60.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The fixed 30dp box with an unbounded, top-aligned text lets the 30sp metric font
        // overflow instead of growing the tile, so side-by-side tiles keep equal heights and
        // aligned labels.
        Box(modifier = Modifier.height(30.dp), contentAlignment = Alignment.TopStart) {
            Text(
                text = value,
                modifier = Modifier.wrapContentHeight(Alignment.Top, unbounded = true),
                color = DetailInk,
                style = aiGymMetric30Bold,
            )
        }
        Text(
            text = label,
            color = DetailSecondary,
            style = aiGymTypography.bodyMedium
                .copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = TextUnit.Unspecified,
                ),
        )
    }
}

@Composable
fun MeanVelocityChart(sets: List<HistorySetRead>) {
    // Sets with no rep velocities are dropped, so their ordinals are missing from the x-axis; for
    // example, velocities 0.50, 0.60 and 0.70 become the point (ordinal, 0.60).
    val points = sets.mapNotNull { set ->
        set.repVelocitiesMps.takeIf { it.isNotEmpty() }?.let { velocities ->
            set.ordinal to velocities.map(BigDecimal::toFloat).average().toFloat()
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(242.dp)
            .background(DetailCard, RoundedCornerShape(10.dp))
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = "Средняя скорость",
            color = DetailInk,
            style = aiGymTypography.titleMedium
                .copy(fontSize = 18.sp),
        )
        // With no points, a fixed-height message box takes the plot's place, so the card keeps the
        // same layout either way.
        if (points.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(168.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Нет данных по скорости",
                    color = DetailSecondary,
                    style = aiGymTypography.bodyMedium
                        .copy(fontSize = 14.sp),
                )
            }
        } else {
            VelocityPlot(points)
        }
    }
}

@Composable
private fun VelocityPlot(points: List<Pair<Int, Float>>) {
    val values = points.map { it.second }
    val rawMin = values.minOrNull() ?: 0f
    val rawMax = values.maxOrNull() ?: 0f
    // Pads the axis by 20% of the spread, with 0.05 as a floor so equal values still give a
    // non-zero range; for example, min 0.40 and max 0.60 give a pad of max(0.04, 0.05) = 0.05, an
    // axis from 0.35 to 0.65, and a range of 0.30.
    val paddingAmount = maxOf((rawMax - rawMin) * 0.20f, 0.05f)
    // The bottom of the axis is clamped at 0, so it sits less than one pad below the smallest
    // value when that value is small.
    val minValue = maxOf(0f, rawMin - paddingAmount)
    val maxValue = rawMax + paddingAmount
    val range = maxValue - minValue
    // Two decimals when a gridline step is finer than 0.1 m/s
    val decimals = if (range / 4f < 0.10f) 2 else 1
    // Five labels run from maxValue at the top to minValue at the bottom, one for each gridline
    // drawn at index/4 of the plot height.
    val labels = List(5) { index ->
        maxValue - index * range / 4f
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The weighted spacer pushes the unit caption over the 32dp label column on the right.
        Row(modifier = Modifier.fillMaxWidth().height(10.dp)) {
            Spacer(Modifier.weight(1f))
            Box(Modifier.width(32.dp).height(10.dp), contentAlignment = Alignment.TopEnd) {
                Text(
                    "м/с",
                    modifier = Modifier.wrapContentHeight(Alignment.Top, unbounded = true),
                    color = DetailSecondary,
                    style = aiGymTypography.bodyMedium.copy(fontSize = 10.sp, lineHeight = TextUnit.Unspecified),
                    textAlign = TextAlign.End,
                )
            }
        }
        Row(modifier = Modifier.fillMaxWidth().height(126.dp)) {
            BoxWithConstraints(modifier = Modifier.weight(1f).height(126.dp)) {
                // Each bar takes 58% of its equal slot, capped at 27dp; for example, 300dp and 4
                // points give a 75dp slot and 43.5dp, capped to 27dp, while 20 points give 15dp
                // and 8.7dp.
                val barWidth = minOf(maxWidth / points.size.toFloat() * 0.58f, 27.dp)
                Canvas(modifier = Modifier.matchParentSize()) {
                    // Index 0 draws at the top and index 4 at the bottom, matching the order of
                    // labels.
                    repeat(5) { index ->
                        val y = size.height * index / 4f
                        drawLine(
                            color = DetailInk.copy(alpha = 0.09f),
                            start = Offset(0f, y),
                            end = Offset(size.width, y),
                            strokeWidth = 1f,
                        )
                    }
                }
                Row(modifier = Modifier.matchParentSize(), verticalAlignment = Alignment.Bottom) {
                    points.forEach { (_, value) ->
                        val fraction = ((value - minValue) / (maxValue - minValue)).coerceAtLeast(0f)
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.BottomCenter) {
                            Box(
                                Modifier
                                    .width(barWidth)
                                    .height(maxOf(126f * fraction, 4f).dp)
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(DetailPurple),
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            // SpaceBetween places the first label at the top edge and the last at the bottom edge
            // of the 126dp column, aligned with the outer gridlines.
            Column(
                Modifier.width(32.dp).height(126.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                labels.forEach { label ->
                    Text(
                        String.format(Locale.US, if (decimals == 2) "%.2f" else "%.1f", label),
                        modifier = Modifier.fillMaxWidth().wrapContentHeight(Alignment.Top, unbounded = true),
                        color = DetailSecondary,
                        style = aiGymTypography.bodyMedium.copy(fontSize = 10.sp, lineHeight = TextUnit.Unspecified),
                        textAlign = TextAlign.End,
                    )
                }
            }
        }
        // Each ordinal gets the same weight(1f) slot as its bar, so it centres under it; the 8dp
        // and 32dp spacers mirror the gap and label column of the plot row so the slot widths
        // match.
        Row(Modifier.fillMaxWidth().height(22.dp)) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Row(Modifier.fillMaxWidth()) {
                    points.forEach { (ordinal, _) ->
                        Text(
                            text = ordinal.toString(),
                            modifier = Modifier.weight(1f).wrapContentHeight(Alignment.Top, unbounded = true),
                            color = DetailSecondary,
                            style = aiGymTypography.bodyMedium.copy(fontSize = 11.sp, lineHeight = TextUnit.Unspecified),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            Spacer(Modifier.width(32.dp))
        }
    }
}

@Composable
fun HistorySetRow(
    set: HistorySetRead,
    analysisAllowed: Boolean,
    onOpenAnalysis: (String) -> Unit,
) {
    // The click handler is added only when analysis is allowed, and before the padding, so the
    // padded area is tappable too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (analysisAllowed) {
                    Modifier.clickable { onOpenAnalysis(set.setId) }
                } else {
                    Modifier
                },
            )
            .padding(vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Fixed widths of 52, 125 and 48 dp keep the ordinal, load and reps columns aligned
            // from row to row.
            Text(
                text = set.ordinal.toString(),
                color = DetailInk,
                style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, lineHeight = TextUnit.Unspecified),
                modifier = Modifier.width(52.dp),
            )
            Text(
                text = "${kg(set.assignedLoadKg)} кг",
                color = DetailInk,
                style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, lineHeight = TextUnit.Unspecified),
                modifier = Modifier.width(125.dp),
            )
            Text(
                text = "x${set.completedReps}",
                color = DetailInk,
                style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, lineHeight = TextUnit.Unspecified),
                modifier = Modifier.width(48.dp),
            )
            Spacer(Modifier.weight(1f))
            // The chevron appears only on rows that are clickable, matching the modifier above.
            if (analysisAllowed) {
                Text(
                    text = "›",
                    color = DetailSecondary,
                    style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, lineHeight = TextUnit.Unspecified),
                )
            }
        }
        // The velocity line is shown when either value is present, so velocityText receives sets
        // where one of the two may be null.
        if (set.bestVelocityMps != null || set.velocityLossPct != null) {
            Text(
                text = velocityText(set),
                color = DetailSecondary,
                style = aiGymTypography.bodyMedium.copy(fontSize = 11.sp, lineHeight = TextUnit.Unspecified),
            )
        }
        // A status line appears only when setStatus returns text and the raw status is not "GOOD".
        setStatus(set.status).takeIf { it != null && set.status != "GOOD" }?.let {
            Text(
                text = it,
                color = DetailSecondary,
                style = aiGymTypography.bodyMedium.copy(fontSize = 11.sp, lineHeight = TextUnit.Unspecified),
            )
        }
    }
}

@Composable
fun AnalysisIdle(
    detail: WorkoutDetailRead,
    onOpenAnalysis: (String) -> Unit,
) {
    // Holds set objects, not ids: the sets whose setId is in benchAnalysisSetIds, in workout
    // order. Because the filter walks the sets, duplicate ids in that collection do not duplicate
    // rows.
    val setIds = detail.exercises.flatMap { it.sets }
        .filter { it.setId in detail.benchAnalysisSetIds }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = "Анализ подходов",
            color = DetailInk,
            style = aiGymTypography.titleLarge.copy(fontSize = 20.sp),
        )
        if (setIds.isEmpty()) {
            Text(
                text = "Для этой тренировки нет доступного анализа.",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DetailCard, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                color = DetailSecondary,
                style = aiGymTypography.bodyMedium,
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DetailCard, RoundedCornerShape(16.dp)),
            ) {
                // Every row is passed true, so each listed set is tappable, and dividers go
                // between rows but not after the last.
                setIds.forEachIndexed { index, set ->
                    HistorySetRow(set, true, onOpenAnalysis)
                    if (index != setIds.lastIndex) HorizontalDivider(color = DetailDivider)
                }
            }
        }
    }
}
