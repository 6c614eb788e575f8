/*
 * Shared Compose pieces of the workout calendar: loading placeholders, day cells, intensity
 * labels, workout rows, the legend, the weekday header and small month grids. Day data arrives as
 * WorkoutCalendarDayRead lists keyed by ISO date strings, and day() turns a date that has no entry
 * into an empty day, so every cell is drawn the same way. Intensity wire values go through
 * CalendarIntensity.fromWire and then color(), so day marks, workout rows and mini months draw the
 * same colour for the same level. Day and month names come from java.time in a fixed Russian
 * locale.
 */
package com.renrerel.aigym.feature.calendar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.calendar.CalendarIntensity
import com.renrerel.aigym.feature.calendar.CalendarMode
import com.renrerel.aigym.feature.calendar.CalendarWorkoutKind
import com.renrerel.aigym.feature.calendar.WorkoutCalendarDayRead
import com.renrerel.aigym.feature.calendar.WorkoutCalendarItemRead
import com.renrerel.aigym.feature.calendar.calendarKind
import com.renrerel.aigym.feature.calendar.isActionable
import com.renrerel.aigym.feature.calendar.percentText
import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID

/**
 * Fixed ru-RU locale, so day and month names stay Russian whatever the device locale is.
 */
private val russian = Locale("ru", "RU")

/**
 * Holds the twelve month names, with index 0 for January, in the form written after a day number.
 */
internal val monthsGen = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

/**
 * Uses the same locale to upper-case only the first character, because the locale's full day names
 * can begin in lower case.
 */
internal fun full(dayOfWeek: DayOfWeek): String =
    dayOfWeek.getDisplayName(TextStyle.FULL, russian).replaceFirstChar { it.titlecase(russian) }

/**
 * A date the read does not cover counts as a day without workouts.
 */
internal fun day(days: List<WorkoutCalendarDayRead>, date: LocalDate): WorkoutCalendarDayRead =
    days.firstOrNull { it.date == date.toString() } ?: WorkoutCalendarDayRead(date.toString(), emptyList())

/**
 * LocalDate.now() is read on each call, so the wording changes only when the caller recomposes
 * after the date rolls over.
 */
internal fun emptyTitle(date: LocalDate): String =
    if (date == LocalDate.now()) "Сегодня тренировок нет" else "В этот день тренировок нет"

/**
 * Each level, including UNKNOWN, has its own colour, so a day whose intensity was not assessed
 * still gets a visible mark rather than none.
 */
internal fun CalendarIntensity.color(): Color =
    when (this) {
        CalendarIntensity.LOW -> Color(0xFF34C759)
        CalendarIntensity.MEDIUM -> Color(0xFFFF9500)
        CalendarIntensity.HIGH -> Color(0xFFFF3B30)
        CalendarIntensity.UNKNOWN -> Color(0xFFC7C7CC)
    }

/**
 * Fixed-height placeholder for each mode (66dp for week, 328dp for month and 480dp for year), with
 * a centred loading text on the surface card.
 */
@Composable
internal fun CalendarLoading(mode: CalendarMode) {
    Box(
        Modifier
            .padding(start = 20.dp, top = 16.dp, end = 20.dp)
            .fillMaxWidth()
            .height(
                when (mode) {
                    CalendarMode.WEEK -> 66.dp
                    CalendarMode.MONTH -> 328.dp
                    CalendarMode.YEAR -> 480.dp
                },
            )
            .background(Surface, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text("Загружаем календарь...", color = Muted, style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp))
    }
}

/**
 * When showMonth is true, the short month name is shown under the day number. Selection swaps the
 * colours: the cell is filled with Ink and both texts turn white.
 */
@Composable
internal fun DayCell(
    date: LocalDate,
    day: WorkoutCalendarDayRead,
    showMonth: Boolean,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Only a day with workouts gets the mark; its colour is the day's highest intensity.
    Column(
        modifier
            .height(50.dp)
            .background(if (isSelected) Ink else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            date.dayOfMonth.toString(),
            color = if (isSelected) Color.White else Ink,
            style = aiGymTypography.bodyMedium.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium),
        )
        if (showMonth) {
            Text(
                date.month.getDisplayName(TextStyle.SHORT, russian),
                color = if (isSelected) Color.White else Muted,
                style = aiGymTypography.bodyMedium.copy(fontSize = 10.sp),
            )
        }
        // The 6dp mark is always laid out and is only transparent on empty days, so cells with and
        // without workouts keep the same height.
        Box(
            Modifier
                .padding(top = 3.dp)
                .size(6.dp)
                .background(
                    if (day.workouts.isEmpty()) Color.Transparent
                    else CalendarIntensity.fromWire(day.maxIntensity).color(),
                    CircleShape,
                ),
        )
    }
}

/**
 * The dot and the label both come from the day's maxIntensity. When percentText returns null,
 * listOfNotNull leaves only the label; otherwise the label and the percent are joined with " · ".
 */
@Composable
internal fun Intensity(day: WorkoutCalendarDayRead, modifier: Modifier = Modifier) {
    val intensity = CalendarIntensity.fromWire(day.maxIntensity)
    val label = when (intensity) {
        CalendarIntensity.LOW -> "Низкая интенсивность"
        CalendarIntensity.MEDIUM -> "Средняя интенсивность"
        CalendarIntensity.HIGH -> "Высокая интенсивность"
        CalendarIntensity.UNKNOWN -> "Интенсивность не оценена"
    }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(intensity.color(), CircleShape))
        Text(
            listOfNotNull(label, intensity.percentText(day.maxIntensityPercent)).joinToString(" · "),
            Modifier.padding(start = 6.dp),
            color = Muted,
            style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp),
        )
    }
}

/**
 * An empty list shows only emptyTitle. The column has no scrolling or lazy loading of its own, so
 * every workout row is composed at once.
 */
@Composable
internal fun WorkoutList(
    workouts: List<WorkoutCalendarItemRead>,
    emptyTitle: String,
    onOpenWorkout: (UUID) -> Unit,
    topPadding: Dp,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = topPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (workouts.isEmpty()) {
            Text(emptyTitle, color = Muted, style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp))
        }
        workouts.forEach { workout -> WorkoutRow(workout, onOpenWorkout) }
    }
}

@Composable
private fun WorkoutRow(workout: WorkoutCalendarItemRead, onOpenWorkout: (UUID) -> Unit) {
    // Items of an unknown kind are shown but cannot be opened.
    val open = if (workout.isActionable()) Modifier.clickable { onOpenWorkout(UUID.fromString(workout.workoutId)) } else Modifier
    // open is applied after the background and before the inner padding, so the click area covers
    // the whole rounded card, including its padding.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Surface, RoundedCornerShape(10.dp))
            .then(open)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(10.dp)
                .background(CalendarIntensity.fromWire(workout.intensity).color(), CircleShape),
        )
        // weight(1f) gives the text column the width left after the dot and the percent text,
        // which keeps the percent at the right edge.
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            Text(workout.name, color = Ink, style = aiGymTypography.titleMedium.copy(fontSize = 17.sp))
            // The secondary line always starts with the kind title and adds the maximum weight and
            // 1RM only when they are present. Example: a VBT item with maxWeightKg 100.50 and no
            // baseline reads "VBT · макс. 100.5 кг".
            Text(
                listOfNotNull(
                    kindTitle(workout.calendarKind()),
                    workout.maxWeightKg?.let { "макс. ${kg(it)}" },
                    workout.baseline1RmKg?.let { "1ПМ ${kg(it)}" },
                ).joinToString(" · "),
                Modifier.padding(top = 2.dp),
                color = Muted,
                style = aiGymTypography.bodyMedium.copy(fontSize = 13.sp),
            )
            // Shown only when the item carries a reason; unavailableText turns any reason string
            // it does not list into the generic message.
            workout.assessmentUnavailableReason?.let { reason ->
                Text(
                    unavailableText(reason),
                    Modifier.padding(top = 2.dp),
                    color = Muted,
                    style = aiGymTypography.bodyMedium.copy(fontSize = 13.sp),
                )
            }
        }
        // No percent text is drawn when percentText returns null, and the row then ends with the
        // text column.
        CalendarIntensity.fromWire(workout.intensity).percentText(workout.intensityPercent)?.let {
            Text(it, color = Ink, style = aiGymTypography.bodyMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium))
        }
    }
}

/**
 * LEGACY, SOLO and UNKNOWN share one generic title, so only measurements and VBT get titles of
 * their own.
 */
private fun kindTitle(kind: CalendarWorkoutKind): String =
    when (kind) {
        CalendarWorkoutKind.MEASUREMENT -> "Замер"
        CalendarWorkoutKind.VBT -> "VBT"
        CalendarWorkoutKind.LEGACY, CalendarWorkoutKind.SOLO, CalendarWorkoutKind.UNKNOWN -> "Тренировка"
    }

private fun unavailableText(reason: String): String =
    when (reason) {
        "NO_RECORDED_LOAD" -> "Вес не записан, интенсивность не оценена"
        "NO_BASELINE" -> "Нет оценки 1ПМ, интенсивность не оценена"
        else -> "Интенсивность не оценена"
    }

/**
 * stripTrailingZeros can produce exponent form, and toPlainString undoes that: 100.00 becomes 1E+2
 * and then prints as "100 кг", while 2.50 prints as "2.5 кг".
 */
private fun kg(value: BigDecimal): String = "${value.stripTrailingZeros().toPlainString()} кг"

/**
 * FlowRow wraps the items from intensityLegend onto new lines when they do not fit, with 14dp
 * between items and 6dp between lines.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun Legend(modifier: Modifier = Modifier) {
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = intensityLegend,
    )
}

@Composable
internal fun LegendItem(label: String, intensity: CalendarIntensity) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(intensity.color(), CircleShape))
        Text(label, Modifier.padding(start = 5.dp), color = Muted, style = aiGymTypography.bodyMedium.copy(fontSize = 12.sp))
    }
}

/**
 * The header starts on Monday, which matches MiniMonth, where the offset puts Monday in the first
 * column.
 */
@Composable
internal fun Weekdays(modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth()) {
        listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").forEach { label ->
            Text(
                label,
                Modifier.weight(1f),
                color = Muted,
                textAlign = TextAlign.Center,
                style = aiGymTypography.bodyMedium.copy(fontSize = 13.sp),
            )
        }
    }
}

/**
 * A clickable thumbnail of one month: a title above a 7-column grid in which days with workouts
 * are filled with the day's top intensity colour.
 */
@Composable
internal fun MiniMonth(month: YearMonth, days: List<WorkoutCalendarDayRead>, onClick: () -> Unit) {
    // offset is the number of blank cells before the 1st. DayOfWeek.value is 1 for Monday, so a
    // month that starts on a Wednesday gets 2 blanks.
    val offset = month.atDay(1).dayOfWeek.value - 1
    // Rounds blanks plus days up to whole weeks. Example: a 31-day month that starts on a Sunday
    // has offset 6, giving (31 + 6 + 6) / 7 = 6 rows.
    val rows = (month.lengthOfMonth() + offset + 6) / 7
    // The 81dp grid width is seven 9dp cells plus six 3dp gaps (63 + 18). The height uses the same
    // sum per row, so 6 rows give 54 + 15 = 69dp.
    Column(Modifier.clickable(onClick = onClick)) {
        // FULL_STANDALONE gives the month name as used on its own, unlike the monthsGen forms that
        // follow a day number.
        Text(
            month.month.getDisplayName(TextStyle.FULL_STANDALONE, russian).replaceFirstChar { it.titlecase(russian) },
            color = Ink,
            style = aiGymTypography.titleMedium.copy(fontSize = 15.sp),
        )
        // Each row is one 9dp cell with 3dp gaps; the grid does not scroll on its own.
        LazyVerticalGrid(
            GridCells.Fixed(7),
            Modifier
                .padding(top = 6.dp)
                .width(81.dp)
                .height((rows * 9 + (rows - 1) * 3).dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            userScrollEnabled = false,
        ) {
            // Blank 9dp boxes fill the columns before the 1st, so each date lands under its
            // weekday.
            items(offset) { Box(Modifier.size(9.dp)) }
            // Each date is looked up with day(), a linear search of days, and a date with no entry
            // is treated as empty.
            items((1..month.lengthOfMonth()).map { month.atDay(it) }) { date ->
                val day = day(days, date)
                if (day.workouts.isEmpty()) {
                    emptyDayCell(date.dayOfMonth)
                } else {
                    // A day with workouts is drawn only as a filled square in its top intensity
                    // colour, without the day number.
                    Box(
                        Modifier
                            .size(9.dp)
                            .background(CalendarIntensity.fromWire(day.maxIntensity).color(), RoundedCornerShape(2.dp)),
                    )
                }
            }
        }
    }
}
