/*
 * Draws the workout calendar screen with Jetpack Compose: a header with a link to 1RM progress, a
 * week/month/year switch, a previous/next period bar, and a body picked from the store's load
 * state. The screen keeps no state of its own. It reads mode, anchor date and selected date from
 * CalendarPresentation and reports every tap through callbacks, so the caller must update the
 * presentation or reload the store before anything on screen changes. Ready and OfflineCached both
 * lead to CalendarBody and differ only in an offline caption. CalendarBody then picks Week, Month
 * or Year by mode, and each of those passes every date together with day(days, date) to its cells
 * and ends with Legend.
 */
package com.renrerel.aigym.feature.calendar.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.calendar.CalendarMode
import com.renrerel.aigym.feature.calendar.CalendarPresentation
import com.renrerel.aigym.feature.calendar.CalendarStore
import com.renrerel.aigym.feature.calendar.WorkoutCalendarDayRead
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID

/**
 * Shows whatever presentation and state it is given; the callbacks are the only way a tap can lead
 * to a new render.
 */
@Composable
fun CalendarScreen(
    presentation: CalendarPresentation,
    state: CalendarStore.State,
    onSelectMode: (CalendarMode) -> Unit,
    onShift: (Int) -> Unit,
    onSelectDate: (LocalDate) -> Unit,
    onOpenWorkout: (UUID) -> Unit,
    onOpenProgress: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxSize().background(Color.White)) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 11.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Календарь",
                color = Ink,
                style = aiGymTypography.headlineLarge.copy(fontSize = 30.sp),
            )
            // The weighted spacer takes the free width, which pushes the progress link to the
            // right end of the header.
            Spacer(Modifier.weight(1f))
            Row(
                Modifier.clickable(onClick = onOpenProgress),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Прогресс 1RM",
                    color = Blue,
                    style = aiGymTypography.bodyMedium.copy(
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                )
                ProgressChevron()
            }
        }
        ModeControl(presentation.mode, onSelectMode)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(start = 20.dp, top = 20.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chevrons report only a step of -1 or +1. The caller decides what one step covers
            // for the current mode.
            CalendarChevron(left = true, onClick = { onShift(-1) })
            Text(
                presentation.periodTitle(),
                modifier = Modifier.weight(1f),
                color = Ink,
                textAlign = TextAlign.Center,
                style = aiGymTypography.titleMedium.copy(fontSize = 17.sp),
            )
            CalendarChevron(left = false, onClick = { onShift(1) })
        }
        // Idle and Loading share the placeholder, which is shaped by mode. Rejected passes retry =
        // false, which hides the button in CalendarError, so only TransportError shows a tappable
        // retry.
        when (state) {
            CalendarStore.State.Idle,
            CalendarStore.State.Loading -> CalendarLoading(presentation.mode)

            CalendarStore.State.Rejected -> CalendarError(
                "Календарь недоступен",
                retry = false,
                action = onRetry,
            )

            CalendarStore.State.TransportError -> CalendarError(
                "Не удалось загрузить календарь",
                retry = true,
                action = onRetry,
            )

            is CalendarStore.State.Ready -> CalendarBody(
                presentation,
                state.value.days,
                false,
                onSelectDate,
                onOpenWorkout,
            )

            is CalendarStore.State.OfflineCached -> CalendarBody(
                presentation,
                state.value.days,
                true,
                onSelectDate,
                onOpenWorkout,
            )
        }
    }
}

/**
 * The segment equal to mode gets a white pill over the grey track. Tapping any segment, the
 * current one included, calls onSelect.
 */
@Composable
private fun ModeControl(mode: CalendarMode, onSelect: (CalendarMode) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 12.dp, end = 20.dp)
            .height(42.dp)
            .background(Surface, RoundedCornerShape(10.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The order of these pairs sets the left-to-right order of the segments, and each segment
        // gets an equal share of the width through weight(1f).
        listOf(CalendarMode.WEEK to "Неделя", CalendarMode.MONTH to "Месяц", CalendarMode.YEAR to "Год")
            .forEach { (value, label) ->
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(if (value == mode) Color.White else Color.Transparent, RoundedCornerShape(8.dp))
                        .clickable { onSelect(value) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(label, color = Ink, style = aiGymTypography.titleMedium.copy(fontSize = 17.sp))
                }
            }
    }
}

/**
 * The retry flag chooses both the hint text and whether the black retry button is drawn.
 */
@Composable
private fun CalendarError(title: String, retry: Boolean, action: () -> Unit) {
    Column(Modifier.padding(start = 20.dp, top = 24.dp, end = 20.dp)) {
        Text(title, color = Ink, style = aiGymTypography.titleMedium)
        Text(
            if (retry) "Проверьте соединение и попробуйте ещё раз." else "Не удалось получить данные для этого периода.",
            Modifier.padding(top = 6.dp),
            color = Muted,
            style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp),
        )
        if (retry) {
            Box(
                Modifier
                    .padding(top = 18.dp)
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(Color.Black, RoundedCornerShape(25.dp))
                    .clickable(onClick = action),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Повторить",
                    color = Color.White,
                    style = aiGymTypography.titleMedium.copy(
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
    }
}

/**
 * When offline is true, a caption is shown above the view for the current mode. Only Week receives
 * onOpenWorkout, so the month and year views offer date selection alone.
 */
@Composable
private fun CalendarBody(
    presentation: CalendarPresentation,
    days: List<WorkoutCalendarDayRead>,
    offline: Boolean,
    onSelectDate: (LocalDate) -> Unit,
    onOpenWorkout: (UUID) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        if (offline) Text(
            "Показаны сохранённые данные",
            Modifier.padding(start = 20.dp, top = 10.dp, end = 20.dp),
            color = Muted,
            style = aiGymTypography.bodyMedium.copy(fontSize = 12.sp),
        )
        when (presentation.mode) {
            CalendarMode.WEEK -> Week(presentation, days, onSelectDate, onOpenWorkout)
            CalendarMode.MONTH -> Month(presentation, days, onSelectDate)
            CalendarMode.YEAR -> Year(presentation, days, onSelectDate)
        }
    }
}

@Composable
private fun Week(
    presentation: CalendarPresentation,
    days: List<WorkoutCalendarDayRead>,
    onSelectDate: (LocalDate) -> Unit,
    onOpenWorkout: (UUID) -> Unit,
) {
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 16.dp, end = 20.dp),
    ) {
        // with(DayOfWeek.MONDAY) stays inside the anchor's Monday-to-Sunday week. A Wednesday
        // anchor moves back 2 days, and a Sunday anchor moves back 6.
        val monday = presentation.anchor.with(DayOfWeek.MONDAY)
        Row(
            Modifier
                .fillMaxWidth()
                .background(Surface, RoundedCornerShape(10.dp))
                .padding(horizontal = 6.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Draws seven equal-width cells, Monday through Sunday, each with the day(days, date)
            // result for its date and a selected flag set when the date equals selectedDate.
            repeat(7) {
                val date = monday.plusDays(it.toLong())
                DayCell(
                    date,
                    day(days, date),
                    true,
                    presentation.selectedDate == date,
                    Modifier.weight(1f),
                ) { onSelectDate(date) }
            }
        }
        // The heading, intensity and workout list below all follow selectedDate, not the week
        // strip, so they show whatever date the presentation holds as selected.
        val day = day(days, presentation.selectedDate)
        // hasSessions is true when at least one of the seven dates has workouts. It decides
        // between the dated heading with that day's list and a message for the whole week. It also
        // sets the list's top spacing to 12 or 20 dp.
        val hasSessions = (0..6).any { day(days, monday.plusDays(it.toLong())).workouts.isNotEmpty() }
        if (hasSessions) {
            // monthsGen is indexed with monthValue - 1 because monthValue is 1-based, so January
            // uses index 0.
            Text(
                "${full(presentation.selectedDate.dayOfWeek)}, ${presentation.selectedDate.dayOfMonth} ${monthsGen[presentation.selectedDate.monthValue - 1]}",
                Modifier.padding(top = 20.dp),
                color = Ink,
                style = aiGymTypography.headlineLarge.copy(fontSize = 24.sp, lineHeight = 29.sp),
            )
            // The intensity row is drawn only when the selected day itself has workouts, even if
            // other days of the week have some.
            if (day.workouts.isNotEmpty()) Intensity(day, Modifier.padding(top = 8.dp))
        }
        WorkoutList(
            day.workouts,
            if (hasSessions) emptyTitle(presentation.selectedDate) else "На этой неделе тренировок нет",
            onOpenWorkout,
            if (hasSessions) 12.dp else 20.dp,
        )
        Legend(Modifier.padding(top = 18.dp, bottom = 10.dp))
    }
}

@Composable
private fun Month(
    presentation: CalendarPresentation,
    days: List<WorkoutCalendarDayRead>,
    onSelectDate: (LocalDate) -> Unit,
) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Weekdays(Modifier.padding(top = 16.dp))
        val month = YearMonth.from(presentation.anchor)
        // offset is the number of blank cells before day 1. dayOfWeek.value runs from 1 for Monday
        // to 7 for Sunday, so a month that starts on a Wednesday gets 2 blanks.
        val offset = month.atDay(1).dayOfWeek.value - 1
        // Adding 6 before dividing by 7 rounds up. A 31-day month starting on Sunday needs (31 + 6
        // + 6) / 7 = 6 rows, and a 28-day month starting on Monday needs (28 + 0 + 6) / 7 = 4.
        val rows = ((month.lengthOfMonth() + offset + 6) / 7)
        // The grid sits inside a vertically scrolling Column, so it gets an explicit height
        // instead of unbounded constraints. That height is 50 dp per row, 4 dp between rows and 8
        // dp for the top padding; for 6 rows that is 300 + 20 + 8 = 328 dp.
        LazyVerticalGrid(
            GridCells.Fixed(7),
            Modifier
                .height((rows * 50 + (rows - 1) * 4 + 8).dp)
                .padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The empty boxes take up the first offset slots, so day 1 lands in its weekday
            // column.
            items(offset) { Box(Modifier) }
            val dates = (1..month.lengthOfMonth()).map { month.atDay(it) }
            // Only real dates of the month get cells; there are no cells for days from the next
            // month.
            items(dates) { date ->
                DayCell(
                    date,
                    day(days, date),
                    false,
                    presentation.selectedDate == date,
                ) { onSelectDate(date) }
            }
        }
        Legend(Modifier.padding(top = 18.dp, bottom = 10.dp))
    }
}

/**
 * Lays out all twelve months of the anchor's year as a 4 by 3 grid.
 */
@Composable
private fun Year(
    presentation: CalendarPresentation,
    days: List<WorkoutCalendarDayRead>,
    onSelectDate: (LocalDate) -> Unit,
) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Column(
            Modifier.padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            repeat(4) { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(3) { column ->
                        val number = row * 3 + column + 1
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            val month = YearMonth.of(presentation.anchor.year, number)
                            // Tapping a mini month selects the first day of that month in the
                            // anchor's year.
                            MiniMonth(month, days) { onSelectDate(YearMonth.of(presentation.anchor.year, number).atDay(1)) }
                        }
                    }
                }
            }
        }
        Legend(Modifier.padding(top = 18.dp, bottom = 10.dp))
    }
}

/**
 * Draws a small right-pointing arrow in a 6 by 11 dp box. The end points are inset by 0.5 dp, half
 * the 1 dp stroke, so the rounded line stays inside the box.
 */
@Composable
private fun ProgressChevron() {
    Canvas(Modifier.size(6.dp, 11.dp)) {
        val stroke = 0.5.dp.toPx()
        drawLine(Blue, Offset(stroke, stroke), Offset(size.width - stroke, size.height / 2f), 1.dp.toPx(), StrokeCap.Round)
        drawLine(Blue, Offset(size.width - stroke, size.height / 2f), Offset(stroke, size.height - stroke), 1.dp.toPx(), StrokeCap.Round)
    }
}

/**
 * The semantics block gives screen readers a description and a button role. The whole 32 dp square
 * responds to taps, which is larger than the drawn arrow.
 */
@Composable
private fun CalendarChevron(left: Boolean, onClick: () -> Unit) {
    Canvas(
        Modifier
            .size(32.dp)
            .semantics {
                contentDescription = if (left) "Предыдущий период" else "Следующий период"
                role = Role.Button
            }
            .clickable(onClick = onClick),
    ) {
        val center = size.height / 2f
        val half = 7.dp.toPx()
        val distance = 8.5.dp.toPx()
        // The arm ends sit 8.5 dp from the edge the arrow points to, and the tip sits 1 dp from
        // that same edge. The arms reach 7 dp above and below the vertical center, giving a "<"
        // when left is true and a mirrored ">" otherwise.
        val x = if (left) distance else size.width - distance
        val tip = if (left) 1.dp.toPx() else size.width - 1.dp.toPx()
        drawLine(Ink, Offset(x, center - half), Offset(tip, center), 1.5.dp.toPx(), StrokeCap.Round)
        drawLine(Ink, Offset(tip, center), Offset(x, center + half), 1.5.dp.toPx(), StrokeCap.Round)
    }
}

/**
 * These top-level colors are shared by every composable in this file for text, panels and links.
 */
val Ink = Color(0xFF222325)
val Muted = Color(0xFF8A8A8A)
val Surface = Color(0xFFF0F0F0)
val Blue = Color(0xFF007AFF)
