/*
 * Draws the strength progress header in Jetpack Compose: a week/month/year selector, previous/next
 * arrows around a title, a 1RM line chart or an empty placeholder, and two average-value cards.
 * ProgressHeader turns the raw estimates, period and anchor date into a presentation on each
 * recomposition and passes its parts to the private composables below. The chart recomputes the
 * time interval from the same period and anchor, and the plot and X axis share it, so points and
 * tick labels use one time scale. The composables hold no state; period changes and shifts only go
 * out through the two callbacks, and the caller must feed new period and anchor values back in.
 */
package com.renrerel.aigym.feature.progress.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.aiGymMetric30Bold
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.home.model.SoloVbtStrengthEstimateRead
import com.renrerel.aigym.feature.progress.presentation.ProgressChart
import com.renrerel.aigym.feature.progress.presentation.ProgressPeriod
import com.renrerel.aigym.feature.progress.presentation.ProgressPoint
import com.renrerel.aigym.feature.progress.presentation.progressInterval
import com.renrerel.aigym.feature.progress.presentation.progressPresentation

import java.time.Duration
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.WeekFields
import java.util.Locale
import kotlin.math.floor

private val ProgressPurple = Color(0xFF3F2BF4)
private val ProgressGray = Color(0xFFF0F0F0)
/**
 * Semi-transparent black shared by the axis labels, the unit label, the empty-state text and icon,
 * and the caption of the non-highlighted card.
 */
private val ProgressCaption = Color.Black.copy(alpha = 0.45f)

@Composable
internal fun ProgressHeader(
    estimates: List<SoloVbtStrengthEstimateRead>,
    period: ProgressPeriod,
    anchor: ZonedDateTime,
    onPeriodChange: (ProgressPeriod) -> Unit,
    onShift: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Recomputed from the inputs on every recomposition; nothing here caches it.
    val presentation = progressPresentation(estimates, period, anchor)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        ProgressPeriods(period, onPeriodChange)
        ProgressNavigation(title = presentation.title, onShift = onShift)

        // This branch also protects ProgressChart.summary, which calls points.first() and
        // points.last() and would throw NoSuchElementException on an empty list.
        if (presentation.chart.points.isEmpty()) {
            EmptyProgressChart(
                period = period,
                modifier = Modifier.padding(bottom = 27.dp)
            )
        } else {
            ProgressChartView(
                chart = presentation.chart,
                period = period,
                anchor = anchor,
                modifier = Modifier.padding(bottom = 27.dp)
            )
        }

        Text(
            text = "Средние показатели",
            style = aiGymTypography.titleLarge.copy(fontSize = 26.sp, lineHeight = 31.sp),
            color = Color.Black
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The intensity card always shows a dash; only the highlighted 1RM card shows data,
            // taken as the ready string averageKg.
            ProgressMetric(
                title = "Интенсивность",
                value = "—",
                highlighted = false,
                modifier = Modifier.weight(1f)
            )
            ProgressMetric(
                title = "1RM",
                value = presentation.averageKg,
                highlighted = true,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun ProgressPeriods(
    period: ProgressPeriod,
    onPeriodChange: (ProgressPeriod) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp)
            .background(ProgressGray, RoundedCornerShape(6.dp))
    ) {
        // The list position becomes the test tag suffix, so WEEK is period.0, MONTH is period.1
        // and YEAR is period.2; reordering the list changes the tags.
        listOf(
            ProgressPeriod.WEEK to "Неделя",
            ProgressPeriod.MONTH to "Месяц",
            ProgressPeriod.YEAR to "Год"
        ).forEachIndexed { index, (option, label) ->
            val selected = option == period
            // Padding comes before background and clickable, so the white selected pill and its
            // touch area are both inset 3dp inside the gray track.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .padding(3.dp)
                    .background(
                        color = if (selected) Color.White else Color.Transparent,
                        shape = RoundedCornerShape(5.dp)
                    )
                    .clickable { onPeriodChange(option) }
                    .testTag("history.progress.period.$index")
                    .semantics { contentDescription = "Период: $label" },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = label,
                    style = aiGymTypography.titleMedium.copy(fontSize = 18.sp),
                    color = Color.Black,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

@Composable
private fun ProgressNavigation(
    title: String,
    onShift: (Long) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Sends -1 or +1 as a step count; the caller decides how far one step moves the anchor.
        Text(
            text = "‹",
            style = aiGymTypography.titleMedium.copy(fontSize = 14.sp),
            modifier = Modifier
                .clickable { onShift(-1) }
                .testTag("history.progress.previous_period")
                .semantics { contentDescription = "Предыдущий период" }
        )
        // Two equal weighted spacers keep the title centred between the arrows, whatever its
        // length.
        Spacer(Modifier.weight(1f))
        Text(
            title,
            style = aiGymTypography.titleMedium.copy(fontSize = 14.sp),
            color = Color.Black
        )
        Spacer(Modifier.weight(1f))
        Text(
            text = "›",
            style = aiGymTypography.titleMedium.copy(fontSize = 14.sp),
            modifier = Modifier
                .clickable { onShift(1) }
                .testTag("history.progress.next_period")
                .semantics { contentDescription = "Следующий период" }
        )
    }
}

@Composable
private fun EmptyProgressChart(period: ProgressPeriod, modifier: Modifier = Modifier) {
    // Same 285dp height as the chart, so switching between data and no data does not move the
    // cards below.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(285.dp)
            .testTag("history.progress.empty_chart")
            .semantics { contentDescription = "Прогресс 1RM за ${period.word()}: нет данных" },
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        EmptyTrendIcon()
        Text(
            text = "Нет данных за выбранный период",
            style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp),
            color = ProgressCaption
        )
    }
}

@Composable
private fun ProgressChartView(
    chart: ProgressChart,
    period: ProgressPeriod,
    anchor: ZonedDateTime,
    modifier: Modifier = Modifier,
) {
    // The first day of the week comes from the device's default locale, so week boundaries can
    // differ between devices even though the labels are always Russian.
    val firstDay = WeekFields.of(Locale.getDefault()).firstDayOfWeek
    // Start and endInclusive are passed to both the plot and the X axis, so a point and its tick
    // map to the same x.
    val interval = progressInterval(period, anchor, firstDay)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(285.dp)
            .padding(top = 28.dp)
            .testTag("history.progress.chart")
            .semantics { contentDescription = chart.summary(period) }
    ) {
        // Weight 1 gives the plot all the width left after the 6dp spacer and the 32dp Y axis.
        Column(modifier = Modifier.weight(1f).fillMaxSize()) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                ProgressPlot(
                    chart = chart,
                    start = interval.start,
                    end = interval.endInclusive,
                    modifier = Modifier.fillMaxSize()
                )
            }
            // maxWidth here equals the plot width because both fill the same column; ProgressXAxis
            // uses it to place ticks under the matching x positions.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(20.dp)
            ) {
                ProgressXAxis(
                    period = period,
                    start = interval.start,
                    end = interval.endInclusive,
                    width = maxWidth
                )
            }
        }
        Spacer(Modifier.width(6.dp))
        ProgressYAxis(chart)
    }
}

@Composable
private fun ProgressPlot(
    chart: ProgressChart,
    start: ZonedDateTime,
    end: ZonedDateTime,
    modifier: Modifier,
) {
    Canvas(modifier = modifier) {
        // Despite their names, these are Instants; only the millisecond gap between them and each
        // point is used.
        val startMillis = start.toInstant()
        val endMillis = end.toInstant()
        // The minimum of 1 stops a division by zero when start equals end. Example: a 7-day
        // interval is 604,800,000 ms, so a point 3.5 days after start lands at x = width / 2.
        val totalMillis = java.time.Duration.between(startMillis, endMillis).toMillis().coerceAtLeast(1)

        fun xOf(point: ProgressPoint): Float {
            val offset = java.time.Duration.between(startMillis, point.at.toInstant()).toMillis()
            return size.width * offset / totalMillis
        }

        fun yOf(point: ProgressPoint): Float {
            // Maps lowerBound to 0 and upperBound to 1; with bounds 80 and 120, an estimate of 100
            // gives 0.5.
            val normalized = (point.estimateKg - chart.lowerBound) /
                (chart.upperBound - chart.lowerBound)
            // Canvas y grows downward, so the value is flipped: 0.5 becomes height / 2 and
            // lowerBound lands on the bottom edge.
            return size.height - size.height * normalized.toFloat()
        }

        // Horizontal grid lines at each quarter of the height.
        for (index in 0 until 5) {
            // Index 0 to 4 gives y at 0, h/4, h/2, 3h/4 and h, so both edges get a line, matching
            // the five Y axis labels.
            val y = size.height * index / 4f
            drawLine(
                color = Color.Black.copy(alpha = 0.10f),
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = 0.5.dp.toPx()
            )
        }

        val path = Path()
        // Points are joined in list order and are not sorted here; the first point starts the path
        // with moveTo.
        chart.points.forEachIndexed { index, point ->
            val x = xOf(point)
            val y = yOf(point)
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(
            path = path,
            color = ProgressPurple,
            style = Stroke(width = 2.dp.toPx())
        )
        // Dots are drawn after the path so they sit on top of the line.
        chart.points.forEach { point ->
            drawCircle(ProgressPurple, 3.dp.toPx(), Offset(xOf(point), yOf(point)))
        }
    }
}

@Composable
private fun BoxScope.ProgressXAxis(
    period: ProgressPeriod,
    start: ZonedDateTime,
    end: ZonedDateTime,
    width: Dp,
) {
    // WEEK has no formatter because its labels come from ruNarrowWeekday; the requireNotNull below
    // depends on this pairing. "d" is the day of the month and "LLL" the standalone short month
    // name.
    val formatter = when (period) {
        ProgressPeriod.WEEK -> null
        ProgressPeriod.MONTH -> DateTimeFormatter.ofPattern("d", Locale.forLanguageTag("ru-RU"))
        ProgressPeriod.YEAR -> DateTimeFormatter.ofPattern("LLL", Locale.forLanguageTag("ru-RU"))
    }
    val duration = Duration.between(start.toInstant(), end.toInstant())
    for (index in 0 until 5) {
        // Five ticks at 0, 1/4, 2/4, 3/4 and 4/4 of the span. Example: a 30-day span puts ticks at
        // 0, 7.5, 15, 22.5 and 30 days after start.
        val tick = start.plus(duration.dividedBy(4L).multipliedBy(index.toLong()))
        // Each 32dp label box is shifted left by 16dp to centre it on its tick, so the first and
        // last labels extend 16dp past the plot edges.
        Box(
            modifier = Modifier
                .width(32.dp)
                .offset(x = width * index / 4 - 16.dp, y = 0.dp)
                .align(Alignment.BottomStart),
            contentAlignment = Alignment.Center
        ) {
            val label = if (period == ProgressPeriod.WEEK) {
                ruNarrowWeekday(tick)
            } else {
                tick.format(requireNotNull(formatter))
            }
            Text(
                text = label,
                style = aiGymTypography.bodyMedium.copy(fontSize = 10.sp),
                color = ProgressCaption,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun ProgressYAxis(chart: ProgressChart) {
    Box(
        modifier = Modifier
            .width(32.dp)
            .fillMaxSize()
            .padding(bottom = 20.dp)
    ) {
        // SpaceBetween puts the first label at the top and the last at the bottom, next to the
        // edge grid lines.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.End
        ) {
            for (index in 0 until 5) {
                Text(
                    text = (chart.upperBound - (chart.upperBound - chart.lowerBound) * index / 4).format(),
                    style = aiGymTypography.bodyMedium.copy(fontSize = 10.sp),
                    color = ProgressCaption
                )
            }
        }
        // The negative offset lifts the unit label above the top value label, outside the Box's
        // bounds.
        Text(
            text = "кг",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(y = (-20).dp),
            style = aiGymTypography.bodyMedium.copy(fontSize = 10.sp),
            color = ProgressCaption
        )
    }
}

@Composable
private fun ProgressMetric(
    title: String,
    value: String,
    highlighted: Boolean,
    modifier: Modifier,
) {
    // There is no bottom padding; the minimum height of 90dp leaves room under the value.
    Column(
        modifier = modifier
            .heightIn(min = 90.dp)
            .background(
                if (highlighted) ProgressPurple else ProgressGray,
                RoundedCornerShape(8.dp)
            )
            .padding(start = 14.dp, top = 14.dp, end = 14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Text(
            text = title,
            style = aiGymTypography.bodyMedium.copy(
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 14.sp
            ),
            color = if (highlighted) Color.White.copy(alpha = 0.72f) else ProgressCaption
        )
        Text(
            text = value,
            style = aiGymMetric30Bold,
            color = if (highlighted) Color.White else Color.Black
        )
    }
}

// Whole numbers are shown without a fractional part, others with one decimal.
private fun Double.format(): String =
    if (this == floor(this)) {
        // Whole values become integers, e.g. 102.0 becomes "102". Other values use Locale.US so
        // the decimal separator is always a dot, e.g. 102.47 becomes "102.5".
        toInt().toString()
    } else {
        "%.1f".format(Locale.US, this)
    }

// Small upward trend arrow shown when there is no data.
@Composable
private fun EmptyTrendIcon() {
    Canvas(modifier = Modifier.size(24.dp)) {
        val stroke = 2.dp.toPx()
        val color = ProgressCaption
        // The first three segments form a zigzag rising toward the top-right corner of the 24dp
        // box.
        drawLine(color, Offset(3.dp.toPx(), 18.dp.toPx()), Offset(10.dp.toPx(), 11.dp.toPx()), stroke)
        drawLine(color, Offset(10.dp.toPx(), 11.dp.toPx()), Offset(14.dp.toPx(), 15.dp.toPx()), stroke)
        drawLine(color, Offset(14.dp.toPx(), 15.dp.toPx()), Offset(21.dp.toPx(), 6.dp.toPx()), stroke)
        // These two segments form the arrowhead corner at (21, 6) dp.
        drawLine(color, Offset(16.dp.toPx(), 6.dp.toPx()), Offset(21.dp.toPx(), 6.dp.toPx()), stroke)
        drawLine(color, Offset(21.dp.toPx(), 6.dp.toPx()), Offset(21.dp.toPx(), 11.dp.toPx()), stroke)
    }
}

/**
 * Uses the ISO day number, 1 for Monday through 7 for Sunday, so index 0 is Monday regardless of
 * the locale's first day of the week used for the interval.
 */
private fun ruNarrowWeekday(value: ZonedDateTime): String =
    listOf("П", "В", "С", "Ч", "П", "С", "В")[value.dayOfWeek.value - 1]

/**
 * Returns the accusative forms that follow "за" in the accessibility descriptions.
 */
private fun ProgressPeriod.word(): String = when (this) {
    ProgressPeriod.WEEK -> "неделю"
    ProgressPeriod.MONTH -> "месяц"
    ProgressPeriod.YEAR -> "год"
}

/**
 * Reports the first and last points in list order, not the minimum and maximum, formatted with
 * Double.format.
 */
private fun ProgressChart.summary(period: ProgressPeriod): String =
    "Прогресс 1RM за ${period.word()}: от ${points.first().estimateKg.format()} до ${points.last().estimateKg.format()} кг"
