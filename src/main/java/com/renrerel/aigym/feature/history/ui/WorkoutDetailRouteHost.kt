/*
 * Hosts the workout detail route: it waits for an athlete scope, points the history store at that
 * scope and opens the workout, and shows a message screen while loading, on error or when no scope
 * exists. Once the detail is Ready, it renders the workout screen with bench analysis for a tapped
 * set. Opening a movement from a matching analysis slides a movement detail screen over it. Set
 * selection and opened-movement state reset whenever the scope or workout id changes, and the
 * store is closed for the old pair when they change or the host leaves composition.
 */
package com.renrerel.aigym.feature.history.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.renrerel.aigym.core.design.BackChevron
import com.renrerel.aigym.feature.history.HistoryStore
import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator
import kotlinx.coroutines.launch

@Composable
fun WorkoutDetailRouteHost(
    store: HistoryStore,
    resolvedScope: HistoryStore.Scope?,
    workoutId: String,
    coordinatorState: AuthenticatedHomeCoordinator.State,
    onResolveRetry: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val detailState = store.detailState.collectAsState()
    val analysisState = store.analysisState.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    // Keyed on scope and workout, so switching to another workout drops the previous selection.
    val selectedSetId = remember(resolvedScope, workoutId) { mutableStateOf<String?>(null) }
    val pendingPair = remember(resolvedScope, workoutId) { mutableStateOf<Pair<Int, String>?>(null) }
    // Keeps the last shown movement so the exit animation still has content.
    val visiblePair = remember(resolvedScope, workoutId) { mutableStateOf<Pair<Int, String>?>(null) }
    val configuredScope = remember(store) { mutableStateOf<HistoryStore.Scope?>(null) }
    // Configure runs before open, and configuredScope is set only after configure returns, so the
    // detail is not shown until the store matches this scope.
    LaunchedEffect(resolvedScope, workoutId) { if (resolvedScope != null) { store.configure(resolvedScope); configuredScope.value = resolvedScope; store.open(workoutId, resolvedScope) } }
    // onDispose captures the old keys, so a change of scope or workout closes the previous pair,
    // not the new one.
    DisposableEffect(resolvedScope, workoutId) { onDispose { if (resolvedScope != null) store.close(resolvedScope, workoutId) } }
    // While the athlete is still resolving, no retry button is offered; otherwise retry calls
    // onResolveRetry.
    if (resolvedScope == null) { RouteMessage(if (coordinatorState is AuthenticatedHomeCoordinator.State.ResolvingAthlete) "Загружаем тренировку..." else "Тренировка недоступна", if (coordinatorState is AuthenticatedHomeCoordinator.State.ResolvingAthlete) null else onResolveRetry, onBack, modifier); return }
    when (val detailValue = detailState.value) {
        HistoryStore.DetailState.Idle, HistoryStore.DetailState.Loading -> RouteMessage("Загружаем тренировку...", null, onBack, modifier)
        HistoryStore.DetailState.Error -> RouteMessage("Не удалось загрузить тренировку.", { coroutineScope.launch { store.open(workoutId, resolvedScope) } }, onBack, modifier)
        is HistoryStore.DetailState.Ready -> {
            val ready = detailValue.value
            // A Ready detail for another workout id or an unconfirmed scope is treated as still
            // loading rather than shown.
            if (configuredScope.value != resolvedScope || ready.workoutId != workoutId) { RouteMessage("Загружаем тренировку...", null, onBack, modifier); return }
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                val currentScope = resolvedScope
                // Tapping a set clears any open movement first, so the overlay closes before the
                // new analysis loads.
                val onSetClick: (String) -> Unit = { setId ->
                    selectedSetId.value = setId
                    pendingPair.value = null
                    coroutineScope.launch { store.analysis(setId, currentScope, workoutId) }
                }
                val onRetry: () -> Unit = {
                    val id = selectedSetId.value
                    if (id != null) coroutineScope.launch { store.analysis(id, currentScope, workoutId) }
                }
                WorkoutDetailScreen(ready, analysisState.value, onSetClick, onBack, {
                    BenchAnalysisContent(analysisState.value, onRetry, onOpenMovement = { index, segment -> pendingPair.value = index to segment })
                })
                val analysisReady = analysisState.value as? HistoryStore.AnalysisState.Ready
                // Analysis counts only when it is Ready, belongs to the selected set, and that set
                // is listed in the workout's bench analysis ids; otherwise the overlay stays
                // hidden.
                val analysis = analysisReady?.value.takeIf { analysisReady != null && it!!.setId == selectedSetId.value && ready.benchAnalysisSetIds.contains(selectedSetId.value) }
                val activePair = pendingPair.value.takeIf { analysis != null }
                // visiblePair is only ever overwritten with a non-null pair, so after closing it
                // keeps the last movement during the exit slide.
                if (activePair != null && visiblePair.value != activePair) visiblePair.value = activePair
                // Slides in from one full height below over 350 ms, and out over 300 ms.
                AnimatedVisibility(visible = activePair != null, enter = slideInVertically(tween(350, easing = FastOutSlowInEasing)) { it }, exit = slideOutVertically(tween(300, easing = FastOutSlowInEasing)) { it }) {
                    val pair = visiblePair.value ?: return@AnimatedVisibility
                    // The same analysis check is repeated here because this content also runs
                    // during the exit animation; if the analysis no longer matches, nothing is
                    // drawn.
                    val currentReady = analysisState.value as? HistoryStore.AnalysisState.Ready; val currentAnalysis = currentReady?.value.takeIf { currentReady != null && it!!.setId == selectedSetId.value && ready.benchAnalysisSetIds.contains(selectedSetId.value) } ?: return@AnimatedVisibility
                    // System back closes the movement overlay instead of leaving the route.
                    BackHandler { pendingPair.value = null }
                    MovementDetailScreen(currentAnalysis, pair.first, pair.second, { pendingPair.value = null }, Modifier.fillMaxSize())
                }
            }
        }
    }
}

@Composable
private fun RouteMessage(
    text: String,
    retry: (() -> Unit)?,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Shows a full-screen white column with the centred message, an optional retry button and the
    // back chevron.
    Column(modifier.fillMaxSize().background(Color.White), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { Text(text); if (retry != null) TextButton(onClick = retry) { Text("Повторить") }; BackChevron(onBack) }
}
