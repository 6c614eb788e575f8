/*
 * Renders the barbell measurement feature in Compose. MeasurementRouteHost reads
 * MeasurementState.route and picks one screen for it, while two local overlays, a set's analysis
 * and a bench segment's detail, sit above the route screens. The screens defined here share the
 * Screen, Card, Title, Primary, SecondaryButton and body helpers and the colors taken from
 * MeasurementVisualStyle, so a change to one of these reaches all of them. The host keeps only
 * overlay state and hands every user action back through its callback parameters. The recording
 * presentation decides which actions are enabled and whether back is ignored.
 */
package com.renrerel.aigym.feature.measurement.ui

import android.graphics.drawable.ColorDrawable
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.BackChevron
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.history.HistoryStore
import com.renrerel.aigym.feature.history.ui.MovementDetailScreen
import com.renrerel.aigym.feature.measurement.LocalMeasurementDraft
import com.renrerel.aigym.feature.measurement.MeasurementExercise
import com.renrerel.aigym.feature.measurement.MeasurementFailure
import com.renrerel.aigym.feature.measurement.MeasurementRoute
import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementSessionRead
import com.renrerel.aigym.feature.measurement.MeasurementSetRead
import com.renrerel.aigym.feature.measurement.MeasurementState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Top-level aliases for the MeasurementVisualStyle colors; being public, other code can use them
 * by these short names.
 */
val Background = MeasurementVisualStyle.background
val Surface = MeasurementVisualStyle.surface
val Ink = MeasurementVisualStyle.ink
val Secondary = MeasurementVisualStyle.secondary
val Green = MeasurementVisualStyle.green

/**
 * Picks the screen for the current route and handles back. Both overlay states are remembered with
 * scope, selected session id and the Result set id as keys, so each overlay resets to closed
 * whenever any of these changes, for example when another session is selected.
 */
@Composable
fun MeasurementRouteHost(
    state: MeasurementState,
    scope: MeasurementScope?,
    onLoad: (loadMore: Boolean) -> Unit,
    onCreate: () -> Unit,
    onOpen: (String) -> Unit,
    onContinue: () -> Unit,
    onFinish: () -> Unit,
    onFinishOffline: () -> Unit,
    onSelectLocal: (String) -> Unit,
    onShowList: () -> Unit,
    onShowSession: () -> Unit,
    onPrepare: () -> Unit,
    onOpenResult: (String) -> Unit,
    onWeight: (Double) -> Unit,
    onExercise: (MeasurementExercise) -> Unit,
    onLoadBench: (String) -> Unit,
    onSensors: () -> Unit,
    onClose: () -> Unit,
    recording: MeasurementRecordingPresentation? = null,
    onOpenAnalysis: () -> Unit = {},
) {
    val route = state.route
    // Null on every route except Result; as a key of the overlay state below, leaving or switching
    // a Result closes both overlays.
    val benchResultSetId = (route as? MeasurementRoute.Result)?.setId
    // Holds the bench segment index and the session id it belongs to, set from the analysis
    // screen; while non-null its branch is chosen before every route screen.
    var benchSegment by remember(scope, state.selectedSession?.id, benchResultSetId) { mutableStateOf<Pair<Int, String>?>(null) }
    // Set id whose analysis is shown over the route screens, except the list, whose branch is
    // checked before it.
    var analysisResultSetId by remember(scope, state.selectedSession?.id, benchResultSetId) { mutableStateOf<String?>(null) }
    MeasurementChrome()
    // First match wins: a pending or busy recording swallows back, Weight returns to the session,
    // Preparation, List and Summary close the feature, then the bench detail and the analysis
    // overlay are dismissed one at a time, and any other route returns to the list. On Result with
    // the bench detail open, the first back closes it, the second closes the analysis and the
    // third shows the list.
    BackHandler {
        when {
            recording?.pending != null || recording?.isBusy == true -> Unit
            route == MeasurementRoute.Weight -> onShowSession()
            route == MeasurementRoute.Preparation -> onClose()
            route == MeasurementRoute.List -> onClose()
            route == MeasurementRoute.Summary -> onClose()
            benchSegment != null -> benchSegment = null
            analysisResultSetId != null -> analysisResultSetId = null
            else -> onShowList()
        }
    }
    // Screens are drawn only once the state has switched to the requested scope; until then, or
    // with no scope, the skeleton is shown, so a screen is never drawn from state belonging to
    // another scope.
    if (scope != null && state.scope == scope) {
        when {
            // The bench detail needs benchAnalysis to be Ready; until then this branch still
            // matches and draws nothing, so the route screen underneath stays hidden.
            benchSegment != null -> (state.benchAnalysis as? HistoryStore.AnalysisState.Ready)?.let { detail ->
                MovementDetailScreen(
                    detail.value,
                    benchSegment?.first,
                    benchSegment?.second ?: "",
                    { benchSegment = null },
                )
            }
            // The list route wins over the analysis overlay. Refresh and retry both reload the
            // first page; only load more passes true.
            route is MeasurementRoute.List -> ListScreen(
                state,
                onCreate,
                onContinue,
                onRefresh = { onLoad(false) },
                onRetryDraft = { onLoad(false) },
                onLoadMore = { onLoad(true) },
                onDraftSelected = { onSelectLocal(it.clientSessionId) },
                onSessionSelected = { onOpen(it.id) },
                presentation = recording,
            )
            // A delegated var cannot be smart cast, so it is read again with an elvis; the branch
            // condition already makes it non-null. The analysis screen can open a bench segment,
            // which the first branch then shows.
            analysisResultSetId != null -> MeasurementAnalysisScreen(state, analysisResultSetId ?: error("Required value was null."), { analysisResultSetId = null }, onLoadBench, { segment, sessionId -> benchSegment = segment to sessionId })
            // Session, Summary and Result all need a selected session; without one these branches
            // draw nothing.
            route is MeasurementRoute.Session -> state.selectedSession?.let { s ->
                SessionScreen(s, state, onShowList, onPrepare, onFinish, { onOpen(s.id) }, onOpenResult, onClose, recording)
            }
            route is MeasurementRoute.Preparation -> TrainingScreen(state, onClose, onSensors, onExercise, onPrepare, recording)
            route is MeasurementRoute.Weight -> WeightScreen(state, onShowSession, onWeight, onFinish, onFinishOffline, recording)
            route is MeasurementRoute.Summary -> state.selectedSession?.let { WorkoutSummaryScreen(it, onClose) }
            // Looks up the set whose id the Result route carries in the selected session; if no
            // set matches, nothing is drawn.
            route is MeasurementRoute.Result -> state.selectedSession?.sets?.firstOrNull { it.setId == route.setId }?.let { set ->
                MeasurementResultScreen(set, state, onShowSession, onPrepare, { onLoadBench(set.setId) }) {
                    // Setting the id makes the analysis branch, which comes before Result, take
                    // over on the next composition; onOpenAnalysis then informs the caller.
                    analysisResultSetId = set.setId
                    onOpenAnalysis()
                }
            }
        }
    } else Screen { ListSkeleton() }
    // Remembered without keys, it holds only the last scope loaded: returning to the list in that
    // scope does not reload, but going from scope A to B and back to A loads A again.
    var requestedScope by remember { mutableStateOf<MeasurementScope?>(null) }
    // Loads the list once for each scope as soon as it is shown and idle.
    LaunchedEffect(scope, state.scope, route, state.isLoading) {
        if (scope != null && state.scope == scope && route is MeasurementRoute.List && !state.isLoading && requestedScope != scope) {
            // Recorded before onLoad, so when isLoading flips to true and back the effect
            // relaunches but the check above prevents a second load.
            requestedScope = scope
            onLoad(false)
        }
    }
}

/**
 * Wraps the session content in a scrolling Screen; refreshing reopens the same session by its id,
 * and tapping a set opens its result by set id.
 */
@Composable
private fun SessionScreen(
    read: MeasurementSessionRead,
    state: MeasurementState,
    onShowList: () -> Unit,
    onPrepare: () -> Unit,
    onFinish: () -> Unit,
    onRefresh: () -> Unit,
    onOpenResult: (String) -> Unit,
    onClose: () -> Unit,
    presentation: MeasurementRecordingPresentation?,
) = Screen {
    sessionScreenContent(read, onDone = onClose, onBack = onShowList, presentation, state, onRefresh, onPrepare, onFinish) { onOpenResult(it.setId) }
}

// The measurement background fills the window behind light, transparent system bars; leaving
// restores the white window through ChromeRestore.
@Composable
private fun MeasurementChrome() {
    // When the current activity is missing or is not a ComponentActivity, the window is left
    // unchanged.
    val activity = LocalActivity.current as? ComponentActivity ?: return
    // Keyed on the activity, so the window is set up once per activity rather than on each
    // recomposition; the block has to end with a DisposableEffectResult, which
    // ChromeRestore(activity) supplies and which runs when the host leaves composition.
    DisposableEffect(activity) {
        // The window background matches the screen background, so the area behind the transparent
        // bars shows the same color.
        activity.window.setBackgroundDrawable(ColorDrawable(Background.toArgb()))
        activity.enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
        )
        ChromeRestore(activity)
    }
}

/**
 * Stands in for the screens while the state has not reached the requested scope: one placeholder
 * card followed by the loading indicator.
 */
@Composable
private fun ColumnScope.ListSkeleton() {
    Card(content = cardPlaceholder)
    loadingIndicator()
}


/**
 * Lists local drafts first, then the main actions, errors and any pending recording, then the
 * server sessions with paging. Actions are disabled while loading or while a recording is busy;
 * starting a new workout is also blocked by a pending or interrupted recording, while continuing
 * is not.
 */
@Composable
fun ListScreen(
    state: MeasurementState,
    onCreate: () -> Unit, onContinue: () -> Unit, onRefresh: () -> Unit, onRetryDraft: () -> Unit,
    onLoadMore: () -> Unit,
    onDraftSelected: (LocalMeasurementDraft) -> Unit,
    onSessionSelected: (MeasurementSessionRead) -> Unit,
    presentation: MeasurementRecordingPresentation? = null
) {
    Screen {
        Title("Тренировки")
        Text("Тренировки со штангой", color = Secondary, style = body(20, FontWeight.SemiBold))
        Text("Запишите подход, посмотрите скорость и сохраните результат в тренировке.", color = Secondary, style = body(17))
        if (state.showingCachedPresentation) Text("Сохранённые данные", color = Secondary, style = body(13))
        presentation?.interrupted?.let { InterruptedRecordingCard(it) }
        // Each draft card opens that draft by its clientSessionId through onSelectLocal in the
        // host.
        for (draft in state.localDrafts) {
            Card(Modifier.clickable { onDraftSelected(draft) }) {
                // Blocked flags take precedence: a draft with either automatic step blocked reads
                // as waiting for action even when finishRequested is also set.
                Text(if (draft.bindAutomaticallyBlocked || draft.finishAutomaticallyBlocked) "Тренировка ожидает вашего действия"
                    else if (draft.finishRequested) "Тренировка ожидает завершения" else "Сохранённая тренировка", color = Ink, style = body(17, FontWeight.SemiBold))
                Text("Сохранено подходов: ${draft.clientSetIds.size}", color = Secondary, style = body(15))
                // Creation time in the device zone as day, Russian month name and 24-hour time,
                // with no year.
                Text("На устройстве с ${Instant.ofEpochMilli(draft.createdAtEpochMillis).atZone(ZoneId.systemDefault()).toLocalDateTime().format(DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale("ru")))}", color = Secondary, style = body(13))
            }
        }
        // With a session that can be continued, Continue becomes the filled button and New workout
        // moves to an outlined one.
        if (state.canContinueSelectedSession) {
            // A null presentation counts as not busy, not pending and not interrupted, because
            // each ?. call yields null and the comparisons then pass.
            Primary("Продолжить тренировку", !state.isLoading && presentation?.isBusy != true, onContinue)
            SecondaryButton("Новая тренировка", !state.isLoading && presentation?.isBusy != true && presentation?.pending == null && presentation?.interrupted == null, onCreate)
        } else Primary("Новая тренировка", !state.isLoading && presentation?.isBusy != true && presentation?.pending == null && presentation?.interrupted == null, onCreate)
        // The retry in the error card reloads the first page, the same as a refresh.
        Error(state.error, state.isLoading, onRetryDraft)
        presentation?.pending?.let { PendingRecording(it, presentation.onRetry) }
        presentation?.message?.let { Text(it, color = Secondary, style = body(15)) }
        Loading(state.isLoading)
        // The empty hint needs all three conditions: no sessions, nothing loading and no error, so
        // it does not appear next to a spinner or an error card.
        if (state.sessions.isEmpty() && !state.isLoading && state.error == null) {
            Card {
                Text(
                    "Записей пока нет.",
                    color = Ink,
                    style = body(17, FontWeight.SemiBold),
                )
                Text(
                    "Создайте тренировку и начните запись — результаты появятся здесь.",
                    color = Secondary,
                    style = body(16),
                )
            }
        }
        for (session in state.sessions) {
            // Session cards stop responding to taps while loading.
            Card(Modifier.clickable(enabled = !state.isLoading) { onSessionSelected(session) }) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Text(session.name, color = Ink, style = body(17, FontWeight.SemiBold)); Spacer(Modifier.weight(1f))
                        // Only the exact status ACTIVE counts as open; every other string,
                        // including unknown ones, is shown as finished.
                        Text(if (session.status == "ACTIVE") "Продолжить →" else "Завершена", color = if (session.status == "ACTIVE") Green else Secondary, style = body(12, FontWeight.SemiBold))
                    }
                    // startedAt goes through ruDate, so a value that cannot be parsed shows the
                    // fallback text instead of throwing.
                    Text(session.startedAt.ruDate(), color = Secondary, style = body(15))
                    Text("${session.setCount} подходов · ${session.totalReps} повторений", color = Secondary, style = body(15))
                }
            }
        }
        // Paging is driven by canLoadMore; the button ends up as onLoad(true) in the host.
        if (state.canLoadMore) {
            SecondaryButton("Показать ещё", !state.isLoading, onLoadMore)
        }
    }
}

// Session screen content: the summary card, the list of recorded sets, the
// pending and interrupted recording states, and the action buttons.
@Composable
private fun ColumnScope.sessionScreenContent(
    read: MeasurementSessionRead,
    onDone: () -> Unit,
    onBack: () -> Unit,
    presentation: MeasurementRecordingPresentation?,
    state: MeasurementState,
    onRefresh: () -> Unit,
    onPrepareSet: () -> Unit,
    onFinish: () -> Unit,
    onSetClick: (MeasurementSetRead) -> Unit,
) {
    // For a completed session the back chevron leaves the feature like Done; for any other status
    // it returns to the list.
    BackChevron(if (read.status == "COMPLETED") onDone else onBack)
    Title(read.name)
    // The exercise part comes from sessionExerciseTitle, so a mixed or empty session reads as a
    // generic workout.
    Text(
        text = sessionExerciseTitle(read) + " · " + (
            if (read.status == "ACTIVE") "Тренировка открыта" else "Тренировка завершена"
        ),
        color = Secondary,
        style = body(17),
    )
    presentation?.interrupted?.let { InterruptedRecordingCard(it) }

    Card {
        Row(Modifier.fillMaxWidth()) {
            Metric("Подходы", read.setCount.toString())
            Spacer(Modifier.weight(1f))
            Metric("Повторы", read.totalReps.toString())
            Spacer(Modifier.weight(1f))
            // Tonnage is rounded to whole kilograms, e.g. 1234.6 prints "1235 кг"; Locale.US keeps
            // the digits independent of the device locale.
            Metric(
                "Тоннаж",
                String.format(Locale.US, "%.0f кг", read.totalTonnageKg),
            )
        }
    }

    // In the session view this retry reopens the session rather than reloading the list.
    Error(state.error, state.isLoading, onRefresh)
    presentation?.pending?.let {
        PendingRecording(it, presentation.onRetry)
    }
    presentation?.message?.let { Text(it, color = Secondary, style = body(15)) }

    // While a recording is pending the record button is hidden rather than disabled, leaving the
    // pending card's retry as the available action.
    if (read.status == "ACTIVE" && presentation?.pending == null) {
        Primary(
            "Записать подход",
            state.canPrepareSet && presentation?.isBusy != true &&
                presentation?.interrupted == null,
            onPrepareSet,
        )
    }
    Loading(state.isLoading)
    // Sets are numbered by their position in read.sets, starting at 1.
    read.sets.forEachIndexed { index, set ->
        Card(
            modifier = Modifier.clickable(enabled = !state.isLoading) { onSetClick(set) },
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "${exerciseLabel(set)} · подход ${index + 1}",
                        color = Ink,
                        style = body(17, FontWeight.SemiBold),
                    )
                    // Weight keeps one decimal and reps are inserted as they are, e.g. 82.5 kg and
                    // 5 reps print "82.5 кг × 5".
                    Text(
                        String.format(Locale.US, "%.1f кг × ${set.repCount}", set.weightKg),
                        color = Ink,
                        style = body(20, FontWeight.SemiBold),
                    )
                }
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Mean velocity is optional; when null, only the link text remains in this
                    // column. 0.456 prints "0.46 м/с".
                    set.meanVelocityMps?.let {
                        Text(
                            String.format(Locale.US, "%.2f м/с", it),
                            color = Ink,
                            style = body(17),
                        )
                    }
                    // Only the label differs by exercise; the tap does the same thing for every
                    // set.
                    Text(
                        if (set.exerciseType == "BENCH_PRESS") "Разбор →" else "Результат →",
                        color = Green,
                        style = body(12),
                    )
                }
            }
        }
    }
    // Checks the sets list itself rather than setCount, so the hint follows what is actually
    // listed above.
    if (read.sets.isEmpty()) {
        Text("Первый записанный подход появится здесь.", color = Secondary, style = body(17))
    }

    SecondaryButton("Обновить тренировку", !state.isLoading, onRefresh)
    // An active session offers Finish, which needs canFinish and no busy, pending or interrupted
    // recording; any other status offers Done, which is always enabled.
    if (read.status == "ACTIVE") {
        SecondaryButton(
            "Завершить тренировку",
            state.canFinish && presentation?.isBusy != true &&
                presentation?.pending == null &&
                presentation?.interrupted == null,
            onFinish,
        )
    } else Primary("Готово", true, onDone)
}

/**
 * Value above label, left-aligned; the session card places three of these between weighted spacers
 * so that they spread across the row.
 */
@Composable
private fun Metric(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(value, style = body(20, FontWeight.Bold), color = Ink)
        Text(label, style = body(12), color = Secondary)
    }
}


/**
 * One equal-width tile for each MeasurementExercise entry, so a new entry adds a tile by itself.
 * The selected tile swaps ink and background colors and has no click handler, so tapping it again
 * does not call onSelect.
 */
@Composable
private fun ExerciseSelector(
    exercise: MeasurementExercise,
    onSelect: (MeasurementExercise) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("УПРАЖНЕНИЕ", color = Secondary, style = body(12, FontWeight.SemiBold))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            MeasurementExercise.entries.forEach { item ->
                val selected = item == exercise
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .background(if (selected) Ink else Surface, RoundedCornerShape(14.dp))
                        .then(if (selected) Modifier else Modifier.clickable { onSelect(item) }),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = title(item),
                        color = if (selected) Background else Ink,
                        style = body(14, FontWeight.SemiBold)
                    )
                }
            }
        }
    }
}

/**
 * The when covers every MeasurementExercise entry with no else, so a new entry fails to compile
 * until it gets a title here.
 */
private fun title(exercise: MeasurementExercise): String = when (exercise) {
    MeasurementExercise.BENCH_PRESS -> "Жим лёжа"
    MeasurementExercise.DEADLIFT -> "Становая тяга"
}

// Names the session after its exercise only when all of its sets share one.
private fun sessionExerciseTitle(session: MeasurementSessionRead): String = when (session.sets.map { it.exerciseType }.distinct().singleOrNull()) {
    "BENCH_PRESS" -> "Жим лёжа"
    "DEADLIFT" -> "Становая тяга"
    else -> "Тренировка"
}

/**
 * Matches the raw exerciseType string, so any type other than the two known ones gets the generic
 * label.
 */
private fun exerciseLabel(set: MeasurementSetRead): String = when (set.exerciseType) {
    "BENCH_PRESS" -> "Жим лёжа"
    "DEADLIFT" -> "Становая тяга"
    else -> "Упражнение"
}


/**
 * Indicator, then the label taking the remaining width, then the status text; connected defaults
 * to false.
 */
@Composable private fun SensorRow(label: String, connected: Boolean = false) = Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    SensorIndicator(connected); Spacer(Modifier.width(12.dp)); Text(label, Modifier.weight(1f), color = Ink, style = body(17))
    Text(if (connected) "Подключён" else "Не подключён", color = Secondary, style = body(12))
}

/**
 * Draws the 17 dp status mark: a filled green circle with a check mark when connected, otherwise a
 * thin outlined circle.
 */
@Composable private fun SensorIndicator(connected: Boolean) = androidx.compose.foundation.Canvas(Modifier.size(17.dp)) {
    // Half of 17 dp is 8.5 dp; subtracting 0.75 dp, half of the 1.5 dp stroke, gives 7.75 dp, so
    // the outer edge of the outlined ring reaches the canvas edge without being clipped.
    val radius = size.minDimension / 2f - 0.75.dp.toPx()
    if (connected) {
        drawCircle(Green, radius)
        // Two strokes in the background color form the check mark, in dp: down from (4, 8.5) to
        // (7, 11.5), then up to (13, 5.5).
        drawLine(Background, Offset(4.dp.toPx(), 8.5.dp.toPx()), Offset(7.dp.toPx(), 11.5.dp.toPx()), 1.5.dp.toPx(), StrokeCap.Round)
        drawLine(Background, Offset(7.dp.toPx(), 11.5.dp.toPx()), Offset(13.dp.toPx(), 5.5.dp.toPx()), 1.5.dp.toPx(), StrokeCap.Round)
    } else drawCircle(Secondary, radius, style = Stroke(1.5.dp.toPx()))
}

/**
 * Two 1.5 dp ink strokes in a 17 dp box: a long diagonal from lower left to upper right and a
 * short one at its lower end.
 */
@Composable private fun PencilIcon() = androidx.compose.foundation.Canvas(Modifier.size(17.dp)) {
    drawLine(Ink, Offset(3.dp.toPx(), 14.dp.toPx()), Offset(13.dp.toPx(), 4.dp.toPx()), 1.5.dp.toPx(), StrokeCap.Round)
    drawLine(Ink, Offset(3.dp.toPx(), 11.dp.toPx()), Offset(6.dp.toPx(), 14.dp.toPx()), 1.5.dp.toPx(), StrokeCap.Round)
}

/**
 * Save needs the raw file to exist and no busy operation; Delete only needs the card not to be
 * busy, so a recording whose file is missing can still be cleared.
 */
@Composable private fun InterruptedRecordingCard(interrupted: MeasurementRecordingPresentation.Interrupted) {
    Card {
        Text("Прерванная запись", color = Ink, style = body(17, FontWeight.SemiBold))
        Text(if (interrupted.rawAvailable) "Запись была прервана. Сохраните её на устройстве или удалите, прежде чем начать новый подход." else "Файл прерванной записи не найден на устройстве. Удалите запись, чтобы продолжить.", color = Secondary, style = body(15))
        interrupted.message?.let { Text(it, color = Secondary, style = body(15)) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Primary("Сохранить", interrupted.rawAvailable && !interrupted.busy, interrupted.onSave, Modifier.weight(1f))
            SecondaryButton("Удалить", !interrupted.busy, interrupted.onDiscard, Modifier.weight(1f))
        }
    }
}

/**
 * The title groups CHECKING and FAILED as a check of stored sets; every other state says the set
 * is stored on the device. The message when has no else, so a new Pending value must be handled
 * there to compile.
 */
@Composable private fun PendingRecording(pending: MeasurementRecordingPresentation.Pending, onRetry: (() -> Unit)?) {
    Card {
        Text(if (pending == MeasurementRecordingPresentation.Pending.CHECKING || pending == MeasurementRecordingPresentation.Pending.FAILED) "Проверка записей" else "Подход сохранён на устройстве", color = Ink, style = body(17, FontWeight.SemiBold))
        Text(
            when (pending) {
                MeasurementRecordingPresentation.Pending.PERSISTENCE_FAILED -> "Не удалось сохранить запись на устройстве. Повторите сохранение."
                MeasurementRecordingPresentation.Pending.STOP_FAILED -> "Не удалось завершить запись. Проверьте датчики и повторите действие."
                MeasurementRecordingPresentation.Pending.TERMINAL -> "Сервер не принял запись. Она сохранена на устройстве; автоматической повторной отправки не будет."
                MeasurementRecordingPresentation.Pending.CHECKING -> "Проверяем сохранённые подходы на устройстве."
                MeasurementRecordingPresentation.Pending.FAILED -> "Не удалось проверить сохранённые подходы. Повторите проверку."
                MeasurementRecordingPresentation.Pending.RETRYABLE -> "Отправьте его перед следующим подходом или завершением тренировки."
            },
            color = Secondary,
            style = body(15),
        )
        // There is no retry for TERMINAL, which states no automatic resend will happen, for
        // CHECKING, which is still in progress, or when the caller passes no retry action. The
        // label when names three of the four values left, so its else only ever gets RETRYABLE.
        if (onRetry != null && pending != MeasurementRecordingPresentation.Pending.TERMINAL && pending != MeasurementRecordingPresentation.Pending.CHECKING) {
            Primary(
                when (pending) {
                    MeasurementRecordingPresentation.Pending.PERSISTENCE_FAILED -> "Повторить сохранение"
                    MeasurementRecordingPresentation.Pending.STOP_FAILED -> "Восстановить запись"
                    MeasurementRecordingPresentation.Pending.FAILED -> "Повторить проверку"
                    else -> "Повторить отправку"
                },
                enabled = true,
                onClick = onRetry,
            )
        }
    }
}


/**
 * Background comes before verticalScroll so it fills the viewport, and padding comes after it so
 * the 20 dp margin scrolls with the content; gap spaces the direct children.
 */
@Composable
fun Screen(
    gap: Dp = 18.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().background(Background).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(gap)
    ) {
        content()
    }
}

/**
 * The caller's modifier is applied first, so a clickable passed in covers the whole rounded card,
 * including its 18 dp padding.
 */
@Composable
fun Card(modifier: Modifier = Modifier, gap: Dp = 10.dp, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier.fillMaxWidth().background(Surface, RoundedCornerShape(18.dp)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(gap)
    ) {
        content()
    }
}

/**
 * Keeps the other headlineLarge attributes but sets 34 sp bold text with a 40 sp line height.
 */
@Composable
fun Title(value: String) {
    Text(value, color = Ink, style = aiGymTypography.headlineLarge.copy(fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 40.sp))
}

/**
 * The tap area is the text's own bounds.
 */
@Composable
fun GreenLink(value: String, onClick: () -> Unit) {
    Text(value, color = Green, style = body(17), modifier = Modifier.clickable(onClick = onClick))
}

/**
 * Filled button; SecondaryButton below differs only by outline = true.
 */
@Composable
fun Primary(value: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) = ActionButton(value, onClick, modifier, enabled = enabled)

@Composable
fun SecondaryButton(value: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) = ActionButton(value, onClick, modifier, enabled = enabled, outline = true)


/**
 * Draws nothing when not visible, so callers can place it without a condition of their own.
 */
@Composable
internal fun Loading(visible: Boolean) {
    if (visible) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Green,
            strokeWidth = 2.dp,
        )
    }
}

// Shows nothing when there is no failure.
@Composable
private fun Error(
    failure: MeasurementFailure?,
    busy: Boolean,
    onRetry: () -> Unit,
) {
    if (failure != null) {
        Card {
            Text(failure.message(), color = Secondary, style = body(17))
            // REFRESH is labelled as a refresh and every other failure as a retry; both call the
            // same onRetry, and the button is disabled while busy.
            SecondaryButton(
                if (failure == MeasurementFailure.REFRESH) {
                    "Обновить"
                } else {
                    "Повторить"
                },
                !busy,
                onRetry,
            )
        }
    }
}

/**
 * Text styles from bodyLarge at the given size in sp. The values go straight into copy, so a null
 * weight replaces bodyLarge's weight and Unspecified drops its line height, letting line spacing
 * follow the new size.
 */
fun body(size: Int, weight: FontWeight? = null): TextStyle =
    aiGymTypography.bodyLarge.copy(
        fontSize = size.sp,
        fontWeight = weight,
        lineHeight = TextUnit.Unspecified,
    )

/**
 * The when lists every MeasurementFailure with no else, so a new failure needs its message here to
 * compile.
 */
private fun MeasurementFailure.message(): String = when (this) {
    MeasurementFailure.RETRY ->
        "Не удалось загрузить данные. Проверьте соединение и повторите попытку."
    MeasurementFailure.REFRESH ->
        "Данные тренировки изменились. Обновите экран."
    MeasurementFailure.UNAUTHORIZED ->
        "Сессия истекла. Войдите в аккаунт снова."
    MeasurementFailure.INVALID_RESPONSE ->
        "Не удалось прочитать ответ сервера. Обновите экран."
    MeasurementFailure.LOCAL_RECOVERY ->
        "Не удалось безопасно прочитать локально сохранённую тренировку. Она не будет перезаписана."
}

/**
 * Whole values print without decimals and others with one, e.g. 100.0 gives "100" and 82.5 gives
 * "82.5"; Locale.US keeps the dot as the separator.
 */
private fun Double.preparationWeight(): String =
    if (this % 1.0 == 0.0) {
        String.format(java.util.Locale.US, "%.0f", this)
    } else {
        String.format(java.util.Locale.US, "%.1f", this)
    }

/**
 * Parses the string as an Instant and prints it in the device zone with Russian month names; any
 * failure, such as a string Instant.parse rejects, returns the fallback text.
 */
private fun String.ruDate(): String = runCatching {
    DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale("ru"))
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(this))
}.getOrDefault("Дата тренировки недоступна")
