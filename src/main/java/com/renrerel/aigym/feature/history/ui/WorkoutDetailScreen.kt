/*
 * Shows one loaded workout with a header and two tabs: the workout's sets and the analysis of
 * those sets. WorkoutDetailScreen keeps the selected tab as local state and passes it to
 * WorkoutDetailHeader, whose two DetailSegment buttons change it through a callback. The workout
 * tab lists every set of every exercise, and opening analysis from a set row switches to the
 * analysis tab before the set id goes to the caller. The analysis tab shows AnalysisIdle while the
 * state is Idle and otherwise hosts the caller's analysisContent. calendarWorkoutTitle builds the
 * header title from exercise names and the completion time.
 */
package com.renrerel.aigym.feature.history.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.history.HistoryStore
import com.renrerel.aigym.feature.history.WorkoutDetailRead

import java.util.Locale

/**
 * The two tabs of the segmented control; the screen shows the content of exactly one of them at a
 * time.
 */
private enum class DetailSection { Workout, Analysis }

private val DetailInk = Color(0xFF222222)
private val DetailCard = Color(0xFFF0F0F0)
private val DetailDivider = Color(0xFFDDDDDD)

// region Экран загруженной тренировки
@Composable
fun WorkoutDetailScreen(
    detail: WorkoutDetailRead,
    analysisState: HistoryStore.AnalysisState,
    onOpenAnalysis: (String) -> Unit,
    onClose: () -> Unit,
    analysisContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on workoutId, so showing a different workout resets the tab to Workout, while
    // recompositions of the same workout keep the chosen tab.
    var section by remember(detail.workoutId) { mutableStateOf(DetailSection.Workout) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        WorkoutDetailHeader(
            title = calendarWorkoutTitle(detail),
            section = section,
            onBack = onClose,
            onSelect = { section = it },
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 20.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // analysisState only matters in the Analysis branch; the Workout branch renders from
            // detail alone.
            when (section) {
                DetailSection.Workout -> {
                    WorkoutOverview(detail = detail)
                    // Sets of all exercises are flattened into one list in exercise order, so the
                    // row dividers run across exercise boundaries.
                    val sets = detail.exercises.flatMap { it.sets }
                    if (sets.isNotEmpty()) {
                        Column {
                            sets.forEachIndexed { index, set ->
                                HistorySetRow(
                                    set = set,
                                    analysisAllowed = set.setId in detail.benchAnalysisSetIds,
                                    onOpenAnalysis = { setId ->
                                        section = DetailSection.Analysis
                                        onOpenAnalysis(setId)
                                    },
                                )
                                // Dividers go only between rows: three sets give two dividers and
                                // a single set gives none.
                                if (index != sets.lastIndex) {
                                    HorizontalDivider(color = DetailDivider)
                                }
                            }
                        }
                    }
                }
                DetailSection.Analysis -> {
                    // Idle shows AnalysisIdle. That callback does not touch section because the
                    // Analysis tab is already selected. Every other state shows analysisContent
                    // inside a dark rounded box.
                    if (analysisState == HistoryStore.AnalysisState.Idle) {
                        AnalysisIdle(detail = detail, onOpenAnalysis = { id -> onOpenAnalysis(id) })
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(
                                "Анализ подходов",
                                color = DetailInk,
                                style = aiGymTypography.titleLarge.copy(fontSize = 20.sp),
                            )
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(Color(0xFF0A0A0B), RoundedCornerShape(16.dp))
                                    .padding(16.dp),
                            ) {
                                analysisContent()
                            }
                        }
                    }
                }
            }
        }
    }
}
// endregion

fun calendarWorkoutTitle(detail: WorkoutDetailRead): String {
    // When completedAt is null the date part is not used, because the null check below returns the
    // names alone.
    val date = historyDate(detail.completedAt, "d MMMM", "Тренировка")
    // Known lifts get a localized name, others fall back to their headline
    val names = detail.exercises.mapNotNull { exercise ->
        when (exercise.exercise.uppercase(Locale.ROOT)) {
            "SQUAT" -> "Приседания"
            "BENCH_PRESS" -> "Жим лёжа"
            "DEADLIFT" -> "Становая тяга"
            else -> exercise.headline.takeIf { it.isNotBlank() }
        }
    }.distinct().joinToString(", ")
    // With no usable names, for example only unknown exercises with blank headlines that
    // mapNotNull dropped, the title is just the date text.
    if (names.isEmpty()) return date
    if (detail.completedAt == null) return names
    // Two squat entries (any letter case) plus a bench press give "Приседания, Жим лёжа, "
    // followed by the date, because distinct removes the repeated name.
    return "$names, $date"
}

/**
 * The header has a back glyph, the centered title and the tab switch. It holds no state; taps go
 * out through onBack and onSelect.
 */
@Composable
private fun WorkoutDetailHeader(
    title: String,
    section: DetailSection,
    onBack: () -> Unit,
    onSelect: (DetailSection) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 20.dp)
            .padding(top = 8.dp)
            .padding(bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back glyph takes a fixed 36dp. The 36dp Spacer after the title balances it, so
            // the weighted title stays centered on the screen.
            Text(
                "‹",
                modifier = Modifier
                    .width(36.dp)
                    .height(36.dp)
                    .clickable(onClick = onBack)
                    .padding(start = 7.dp),
                color = DetailInk,
                style = aiGymTypography.titleLarge.copy(fontSize = 30.sp),
            )
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = DetailInk,
                textAlign = TextAlign.Center,
                style = aiGymTypography.titleMedium.copy(fontSize = 18.sp),
            )
            Spacer(Modifier.width(36.dp))
        }
        // The segmented control is a light grey track with 3dp padding. Each segment takes weight
        // 1f, so the two halves split the width equally.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .background(DetailCard, RoundedCornerShape(8.dp))
                .padding(3.dp),
        ) {
            DetailSegment(
                title = "Тренировка",
                selected = section == DetailSection.Workout,
                onClick = { onSelect(DetailSection.Workout) },
            )
            DetailSegment(
                title = "Анализ",
                selected = section == DetailSection.Analysis,
                onClick = { onSelect(DetailSection.Analysis) },
            )
        }
    }
}

/**
 * A RowScope receiver is needed so the segment can use weight inside the header row.
 */
@Composable
private fun RowScope.DetailSegment(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .weight(1f)
            .height(36.dp)
            .background(if (selected) Color.White else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            color = DetailInk,
            style = aiGymTypography.titleMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}
