package com.renrerel.aigym.feature.measurement.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.renrerel.aigym.feature.history.HistoryStore
import com.renrerel.aigym.feature.history.ui.MovementDetailScreen
import com.renrerel.aigym.feature.measurement.MeasurementExercise
import com.renrerel.aigym.feature.measurement.MeasurementRoute
import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementState

val Background = MeasurementVisualStyle.background
val Surface = MeasurementVisualStyle.surface
val Ink = MeasurementVisualStyle.ink
val Secondary = MeasurementVisualStyle.secondary
val Green = MeasurementVisualStyle.green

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
    onAnalysisOpen: () -> Unit = {},
) {
    val route = state.route
    val benchResultSetId = (route as? MeasurementRoute.Result)?.setId
    // Keyed on scope, session and the result set id, so the bench and analysis overlays reset
    // whenever any of these changes, including leaving a Result route.
    var benchSegment by remember(scope, state.selectedSession?.id, benchResultSetId) { mutableStateOf<Pair<Int, String>?>(null) }
    var analysisResultSetId by remember(scope, state.selectedSession?.id, benchResultSetId) { mutableStateOf<String?>(null) }
    MeasurementChrome()
    // While a recording is active or pending, back is ignored. The bench overlay closes before the
    // analysis overlay because it is drawn on top of it.
    BackHandler {
        when {
            state.pendingRecordingActivity != null -> Unit
            recording != null -> Unit
            route == MeasurementRoute.Weight -> onShowSession()
            route == MeasurementRoute.Preparation -> onClose()
            route == MeasurementRoute.List -> onClose()
            route == MeasurementRoute.Summary -> onClose()
            benchSegment != null -> benchSegment = null
            analysisResultSetId != null -> analysisResultSetId = null
            else -> onShowList()
        }
    }
    // Content is drawn only once the state's scope matches the requested one. Until then a
    // skeleton is shown instead of another scope's data.
    if (scope != null && state.scope == scope) {
        when {
            // The bench overlay takes precedence over every route. While the analysis is not
            // Ready, nothing is drawn here.
            benchSegment != null -> (state.benchAnalysis as? HistoryStore.AnalysisState.Ready)?.let { detail ->
                MovementDetailScreen(
                    detail.value,
                    benchSegment?.first,
                    benchSegment?.second ?: "",
                    { benchSegment = null },
                )
            }
            route is MeasurementRoute.List -> ListScreen(
                state,
                onCreate,
                onContinue,
                onOpen,
                onSelectLocal,
                { onLoad(false) },
                { onLoad(true) },
                recording,
            )
            // This comes after List, so the analysis overlay only covers routes other than List.
            analysisResultSetId != null -> MeasurementAnalysisScreen(state, analysisResultSetId ?: error("Required value was null."), { analysisResultSetId = null }, onLoadBench, { segment, sessionId -> benchSegment = segment to sessionId })
            route is MeasurementRoute.Session -> state.selectedSession?.let { s ->
                SessionScreen(s, state, onShowList, onPrepare, onFinish, { onOpen(s.id) }, onOpenResult, onClose, recording)
            }
            route is MeasurementRoute.Preparation -> TrainingScreen(state, onClose, onSensors, onExercise, onPrepare, recording)
            route is MeasurementRoute.Weight -> WeightScreen(state, onShowSession, onWeight, onFinish, onFinishOffline, recording)
            route is MeasurementRoute.Summary -> state.selectedSession?.let { WorkoutSummaryScreen(it, onClose) }
            // If the selected session has no set with this id, nothing is drawn.
            route is MeasurementRoute.Result -> state.selectedSession?.sets?.firstOrNull { it.setId == route.setId }?.let { set ->
                MeasurementResultScreen(set, state, onShowSession, onPrepare, { onLoadBench(set.setId) }) {
                    analysisResultSetId = set.setId
                    onAnalysisOpen()
                }
            }
        }
    } else Screen { ListSkeleton() }
    // Only the last scope is kept, so switching away and back to a scope loads its list again.
    var requestedScope by remember { mutableStateOf<MeasurementScope?>(null) }
    // Loads the list once for each scope as soon as it is shown and idle.
    LaunchedEffect(scope, state.scope, route, state.isLoading) {
        if (scope != null && state.scope == scope && route is MeasurementRoute.List && !state.isLoading && requestedScope != scope) {
            requestedScope = scope
            onLoad(false)
        }
    }
}
