/*
 * Draws a bar chart and a line chart of per-rep values. Both charts pass their points through
 * plotBounds first, so one lower/upper pair drives the bar or line heights, the value labels and
 * the AxisLabels column on the right. Horizontal placement comes from categoryCenter (equal slots,
 * bar chart) or repCenter (position by rep number, line chart). The canvas in px and the label
 * boxes in dp use the same formula, so they line up. Each chart ends with a row of rep numbers,
 * padded on the right to sit under the plot only. Points must be non-empty, because plotBounds
 * calls minOf.
 */
package com.renrerel.aigym.feature.history.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max

/**
 * Lower and upper edge of the value axis; span is the height that each value is divided by when it
 * is mapped to a fraction of the plot.
 */
private data class PlotBounds(val lower: Float, val upper: Float) {
    val span: Float = upper - lower
}

// Value range of the plot: starts at zero unless values go negative, and pads a flat range.
private fun plotBounds(points: List<BenchPoint>): PlotBounds {
    // An empty list throws NoSuchElementException here, so callers must pass at least one point.
    var lower = points.minOf { it.value }
    var upper = points.maxOf { it.value }
    // A flat series would give a span of zero and divide by zero in every height. Padding by a
    // quarter of the value, or 0.1 at least, avoids that: 0.5 becomes 0.375..0.625, and 0 becomes
    // -0.1..0.1.
    if (lower == upper) {
        val pad = max(abs(lower) * 0.25f, 0.1f)
        lower -= pad
        upper += pad
    } else {
        // Non-negative data is anchored at zero, and negative data gets 25% room below. With
        // 0.4..0.8 the bounds become 0..1.0, so the tallest bar fills 80% of the plot.
        lower = if (lower < 0f) lower * 1.25f else 0f
        // A non-positive top is scaled by 0.75, which moves it toward zero. In every branch upper
        // stays above lower, so span is positive.
        upper = if (upper > 0f) upper * 1.25f else upper * 0.75f
    }
    return PlotBounds(lower, upper)
}

/**
 * Bar chart with one bar per point in list order. A bar is drawn in Amber when its point's
 * repNumber (not its index) is in flagged, and in Green otherwise, with the value printed above
 * it.
 */
@Composable
internal fun BenchVelocityChart(points: List<BenchPoint>, flagged: Set<Int>) {
    Column(
        modifier = Modifier.fillMaxWidth().height(150.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val bounds = plotBounds(points)
        Row(
            modifier = Modifier.fillMaxWidth().height(128.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            BoxWithConstraints(modifier = Modifier.weight(1f).height(128.dp)) {
                val width = maxWidth
                // Bar width in dp is 58% of an equal slot. A single point gets a fixed 32dp
                // instead of most of the full width.
                val bar = if (points.size == 1) 32f else width.value / points.size * 0.58f
                // Padding leaves 102dp of drawing height inside the 128dp box; the label offsets
                // below hard-code those numbers.
                Canvas(Modifier.matchParentSize().padding(top = 18.dp, bottom = 8.dp)) {
                    // Five gridlines at quarter steps match the five values AxisLabels prints by
                    // default.
                    repeat(5) { index ->
                        val y = size.height * index / 4f
                        drawLine(BenchAnalysisStyle.Caption.copy(alpha = 0.25f), Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
                    }
                    points.forEachIndexed { index, point ->
                        val x = categoryCenter(index, points.size, size.width)
                        // Bar height is the point's fraction of the span, so the bottom edge
                        // stands for bounds.lower.
                        val h = size.height * ((point.value - bounds.lower) / bounds.span)
                        drawRoundRect(
                            if (point.repNumber in flagged) BenchAnalysisStyle.Amber else BenchAnalysisStyle.Green,
                            topLeft = Offset(x - bar.dp.toPx() / 2f, size.height - h),
                            size = Size(bar.dp.toPx(), h),
                            cornerRadius = CornerRadius(3.dp.toPx()),
                        )
                    }
                }
                points.forEachIndexed { index, point ->
                    val slot = width.value / points.size
                    // The start works out to index·slot, so each label box covers exactly the slot
                    // its bar is centred in.
                    val start = categoryCenter(index, points.size, width.value) - slot / 2f
                    // In dp, the bar top is 18 + 102·(1 − fraction) = 120 − 102·fraction, and the
                    // label sits 12dp above it, clamped at zero. A full bar gives 6; a bar at the
                    // lower bound gives 108.
                    val y = (120f - 102f * ((point.value - bounds.lower) / bounds.span) - 12f).coerceAtLeast(0f)
                    Box(Modifier.width(slot.dp).offset(x = start.dp, y = y.dp), contentAlignment = Alignment.Center) {
                        Text(
                            decimalText(point.value, 2),
                            color = BenchAnalysisStyle.Secondary,
                            style = BenchMono10,
                            textAlign = TextAlign.Center,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            AxisLabels(bounds, "м/с", Modifier.width(32.dp).height(128.dp))
        }
        // Rep numbers go under the same slots; the two spacers copy the 8dp gap and the 32dp axis
        // column so the slots keep the plot's width.
        Row(Modifier.fillMaxWidth().height(22.dp)) {
            BoxWithConstraints(Modifier.weight(1f)) {
                val width = maxWidth
                val slot = width.value / points.size
                points.forEachIndexed { index, point ->
                    val start = categoryCenter(index, points.size, width.value) - slot / 2f
                    Box(Modifier.width(slot.dp).offset(x = start.dp), contentAlignment = Alignment.TopCenter) {
                        Text(point.repNumber.toString(), color = BenchAnalysisStyle.Caption, style = BenchMono10)
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            Spacer(Modifier.width(32.dp))
        }
    }
}

/**
 * Line chart whose x comes from the rep number, not the index, so gaps between rep numbers show as
 * wider spacing.
 */
@Composable
internal fun BenchTrendChart(points: List<BenchPoint>, unit: String) {
    Column(
        modifier = Modifier.fillMaxWidth().height(96.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val bounds = plotBounds(points)
        // The smallest and largest rep numbers pin the outermost x positions for both the canvas
        // and the label row.
        val first = points.minOf { it.repNumber }
        val last = points.maxOf { it.repNumber }
        Row(
            modifier = Modifier.fillMaxWidth().height(76.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            BoxWithConstraints(modifier = Modifier.weight(1f).height(76.dp)) {
                val width = maxWidth
                // Padding leaves 56dp of the 76dp box for plotting; four gridlines at thirds match
                // count = 4 in AxisLabels.
                Canvas(Modifier.matchParentSize().padding(vertical = 10.dp)) {
                    // The horizontal inset keeps the end circles away from the box edges.
                    val inset = 10.dp.toPx()
                    repeat(4) { index ->
                        val y = size.height * index / 3f
                        drawLine(BenchAnalysisStyle.Caption.copy(alpha = 0.25f), Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
                    }
                    val offsets = points.map { point ->
                        Offset(
                            repCenter(point.repNumber, first, last, size.width, inset),
                            size.height - size.height * ((point.value - bounds.lower) / bounds.span),
                        )
                    }
                    // Segments join neighbours in list order, so the line runs steadily left to
                    // right only when points are sorted by rep number.
                    offsets.zipWithNext { start, end -> drawLine(BenchAnalysisStyle.Green, start, end, 2.dp.toPx()) }
                    offsets.forEach { drawCircle(BenchAnalysisStyle.Green, 3.dp.toPx(), it, style = Stroke(2.dp.toPx())) }
                }
            }
            Spacer(Modifier.width(8.dp))
            AxisLabels(bounds, unit, Modifier.width(32.dp).height(76.dp), count = 4)
        }
        Row(Modifier.fillMaxWidth().height(20.dp)) {
            BoxWithConstraints(Modifier.weight(1f)) {
                val width = maxWidth.value
                points.forEach { point ->
                    val start = repCenter(point.repNumber, first, last, width, inset = 10f) - 10f
                    Box(Modifier.width(20.dp).offset(x = start.dp), contentAlignment = Alignment.TopCenter) {
                        Text(point.repNumber.toString(), color = BenchAnalysisStyle.Caption, style = BenchMono10)
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            Spacer(Modifier.width(32.dp))
        }
    }
}

/**
 * Prints the unit, then count values from upper down to lower, spread by SpaceBetween over the
 * remaining height.
 */
@Composable
private fun AxisLabels(bounds: PlotBounds, unit: String, modifier: Modifier, count: Int = 5) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
        Text(unit, color = BenchAnalysisStyle.Caption, style = BenchMono10)
        Column(Modifier.fillMaxSize().weight(1f), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.End) {
            // Value i is upper − span·i/(count − 1); with bounds 0..1 and count 5 this gives 1.00,
            // 0.75, 0.50, 0.25, 0.00. A count of 1 makes the divisor zero.
            repeat(count) { Text(decimalText(bounds.upper - bounds.span * it / (count - 1), 2), color = BenchAnalysisStyle.Caption, style = BenchMono10) }
        }
    }
}

/**
 * Centre of slot index when width is split into count equal slots: index 1 of 4 on width 200 gives
 * 75.
 */
private fun categoryCenter(index: Int, count: Int, width: Float): Float =
    width * (index + 0.5f) / count

/**
 * Maps a rep number linearly between inset and width − inset: rep 3 with first 1, last 5, width
 * 200 and inset 10 gives 10 + 180·2/4 = 100.
 */
private fun repCenter(rep: Int, first: Int, last: Int, width: Float, inset: Float = 0f): Float {
    // With one distinct rep the divisor would be zero, so the point is placed in the middle.
    if (first == last) return width / 2f
    return inset + (width - inset * 2f) * (rep - first) / (last - first)
}
