/*
 * Shows the history and progress route as a full-screen dialog bound to the resolved athlete
 * scope, with workout detail, strength estimates and a rep-max check (demo or sensor-driven)
 * stacked on top as nested layers. A LaunchedEffect configures and loads both stores for each
 * resolved scope, and a loading or unavailable message shows until the configured scopes match the
 * current one. Each nested layer publishes its close lambda into a shared holder through
 * SideEffect and clears it on dispose. dismissTop reads those holders, so the outer dialog's
 * dismiss request closes the top-most layer. Back presses are caught by the innermost BackHandler.
 */
package com.renrerel.aigym.feature.progress.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renrerel.aigym.core.design.IosSheetFrame
import com.renrerel.aigym.core.design.rememberSheetPresentationState
import com.renrerel.aigym.core.design.sheetPresentation
import com.renrerel.aigym.feature.history.HistoryStore
import com.renrerel.aigym.feature.history.ui.WorkoutDetailRouteHost
import com.renrerel.aigym.feature.home.model.SoloVbtStrengthEstimateRead
import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator
import com.renrerel.aigym.feature.progress.ProgressStore
import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.sensors.SensorsScope
import java.math.BigDecimal
import kotlinx.coroutines.launch

@Composable
fun HistoryProgressRouteHost(
    progressStore: ProgressStore,
    historyStore: HistoryStore,
    resolvedScope: HistoryStore.Scope?,
    coordinatorState: AuthenticatedHomeCoordinator.State,
    onResolveRetry: () -> Unit,
    onClose: () -> Unit,
    isDemo: Boolean,
    repMaxVisualState: RepMaxVisualState?,
    sensorsScope: SensorsScope?,
    acquireRealRepMaxFeature: suspend (SensorsScope) -> RealRepMaxFeature?,
    modifier: Modifier = Modifier,
) {
    // Both store states are collected here so that HistoryProgressScreen and the rep-max target
    // choice read the latest values on recomposition.
    val progressState by progressStore.state.collectAsState()
    val historyList by historyStore.listState.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the store rather than the scope, so this keeps the last scope actually configured
    // after resolvedScope changes; routeScopeReady compares it against the current scope.
    var configuredHistoryScope by remember(historyStore) { mutableStateOf<HistoryStore.Scope?>(null) }
    var configuredProgressScope by remember(progressStore) { mutableStateOf<ProgressStore.Scope?>(null) }
    // Route-local state is keyed on resolvedScope, so switching athlete or generation starts with
    // no workout, estimates or rep-max layer open.
    var workoutId by remember(resolvedScope) { mutableStateOf<String?>(null) }
    var estimatesOpen by remember(resolvedScope) { mutableStateOf(false) }
    var estimates by remember(resolvedScope) { mutableStateOf<List<SoloVbtStrengthEstimateRead>?>(null) }
    var checkPending by remember(resolvedScope) { mutableStateOf(false) }
    var checkMessage by remember(resolvedScope) { mutableStateOf<String?>(null) }
    // The 20 kg value is the last fallback for the rep-max target when progress offers neither a
    // milestone nor an estimate.
    var checkTargetKg by remember(resolvedScope) { mutableStateOf(BigDecimal("20")) }
    // Each open layer publishes its close lambda into one of these holders and sets it back to
    // null on dispose; dismissTop invokes whichever one applies, and a null holder makes that call
    // do nothing.
    var repMaxDismiss by remember(resolvedScope) { mutableStateOf<(() -> Unit)?>(null) }
    var demoRepMaxDismiss by remember(resolvedScope) { mutableStateOf<(() -> Unit)?>(null) }
    var estimatesDismiss by remember(resolvedScope) { mutableStateOf<(() -> Unit)?>(null) }
    var workoutDismiss by remember(resolvedScope) { mutableStateOf<(() -> Unit)?>(null) }

    val routePresentation = rememberSheetPresentationState()
    // Rebuilt from resolvedScope on every recomposition, so the readiness check compares a new
    // instance against the stored one with ==.
    val progressScope = resolvedScope?.let { routeScope ->
        ProgressStore.Scope(
            accountId = routeScope.accountId,
            athleteId = routeScope.athleteId,
            generation = routeScope.generation,
            isDemo = routeScope.isDemo,
        )
    }
    LaunchedEffect(resolvedScope) {
        val routeScope = resolvedScope
        if (routeScope != null) {
            // Cannot fail here, because progressScope is derived from the same non-null
            // resolvedScope.
            val routeProgressScope = progressScope ?: error("Required value was null.")
            // Both stores are configured and recorded as configured before either load runs, so
            // the screen turns ready and renders store states while loading is in progress; a
            // scope change restarts this effect and cancels the earlier one.
            historyStore.configure(routeScope)
            progressStore.configure(routeProgressScope)
            configuredHistoryScope = routeScope
            configuredProgressScope = routeProgressScope
            progressStore.load(routeProgressScope)
            historyStore.load(routeScope)
        }
    }
    // Example: when the scope moves from A to B, the configured scopes still hold A until the
    // effect above runs, so the message screen shows in between instead of data from A.
    val routeScopeReady = resolvedScope != null &&
        configuredHistoryScope == resolvedScope &&
        configuredProgressScope == progressScope

    // Closes the top-most open layer first (rep-max check, estimates, workout detail);
    // with nothing else open it closes the history sheet itself.
    fun dismissTop() {
        // The order follows the stacking: the rep-max dialog sits above estimates, which sit above
        // workout detail. With checkPending and estimatesOpen both true, only the rep-max layer
        // closes.
        when {
            checkPending -> if (isDemo) demoRepMaxDismiss?.invoke() else repMaxDismiss?.invoke()
            estimatesOpen -> estimatesDismiss?.invoke()
            // When no workout is open, the sheet itself is dismissed and onClose is handed to
            // routePresentation.dismiss.
            workoutId == null -> routePresentation.dismiss(onClose)
            else -> workoutDismiss?.invoke()
        }
    }

    // Clicks outside the dialog are ignored, so back and other dismiss requests all go through
    // dismissTop; the last two flags let the content fill the window edge to edge.
    Dialog(
        onDismissRequest = ::dismissTop,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The unavailable text and retry button appear only when no scope exists and the
        // coordinator is not resolving an athlete; otherwise the loading text shows with no retry.
        if (!routeScopeReady) {
            ProgressRouteMessage(
                text = if (resolvedScope == null && coordinatorState !is AuthenticatedHomeCoordinator.State.ResolvingAthlete) {
                    "История недоступна"
                } else {
                    "Загружаем историю..."
                },
                retry = if (resolvedScope == null && coordinatorState !is AuthenticatedHomeCoordinator.State.ResolvingAthlete) {
                    onResolveRetry
                } else {
                    null
                },
                close = ::dismissTop,
                modifier = modifier.sheetPresentation(routePresentation),
            )
        } else {
            // routeScopeReady guarantees both scopes are non-null in this branch.
            val routeScope = resolvedScope ?: error("Required value was null.")
            val routeProgressScope = progressScope ?: error("Required value was null.")
            IosSheetFrame(
                modifier = modifier,
                presentationState = routePresentation,
            ) {
                // key on the scope discards the screen's remembered state whenever a different
                // scope becomes ready.
                key(routeScope) {
                    // onCheck1RM picks the target from the milestone first, then from the last
                    // estimate's actual load, then 20 kg. For example, a Ready state with no
                    // milestone and a last estimate of 85 kg gives 85. Estimates open only when
                    // the state is Ready or OfflineCached, because other states leave estimates
                    // null and estimatesOpen false.
                    HistoryProgressScreen(
                        progressState = progressState,
                        historyState = historyList,
                        onRetryProgress = {
                            coroutineScope.launch { progressStore.load(routeProgressScope) }
                        },
                        onRetryHistory = {
                            coroutineScope.launch { historyStore.load(routeScope) }
                        },
                        onLoadMore = {
                            coroutineScope.launch { loadExpectedHistoryForced(historyStore, routeScope) }
                        },
                        onOpenWorkout = { card -> workoutId = card.workoutId },
                        onCheck1RM = {
                            val readProgress = (progressState as? ProgressStore.State.Ready)?.value
                                ?: (progressState as? ProgressStore.State.OfflineCached)?.value
                            checkTargetKg = readProgress?.milestone?.targetKg
                                ?: readProgress?.estimates?.lastOrNull()?.actualLoadKg
                                ?: BigDecimal("20")
                            checkPending = true
                        },
                        onShowEstimates = {
                            estimates = when (val readProgress = progressState) {
                                is ProgressStore.State.Ready -> readProgress.value.estimates
                                is ProgressStore.State.OfflineCached -> readProgress.value.estimates
                                else -> null
                            }
                            estimatesOpen = estimates != null
                        },
                    )
                }
                // The detail layer exists only while workoutId is set, so its sheet state is
                // created fresh each time a workout opens.
                workoutId?.let { id ->
                    val detailSheetPresentationState = rememberSheetPresentationState()
                    // closeDetail clears workoutId inside the dismiss callback; doing so removes
                    // this whole block from composition.
                    val closeDetail = {
                        detailSheetPresentationState.dismiss {
                            // The store entry for this workout is closed before the id is cleared.
                            historyStore.close(routeScope, id)
                            workoutId = null
                        }
                    }
                    // The lambda is republished after each applied composition so that dismissTop
                    // always calls the current closeDetail.
                    SideEffect { workoutDismiss = closeDetail }
                    // Clears the holder when this block leaves composition, so dismissTop does not
                    // invoke a lambda for a detail layer that is gone.
                    DisposableEffect(id) {
                        onDispose { workoutDismiss = null }
                    }
                    // Registered later than any outer handler, this BackHandler takes back presses
                    // while detail is open.
                    BackHandler { closeDetail() }
                    WorkoutDetailRouteHost(
                        store = historyStore,
                        resolvedScope = routeScope,
                        workoutId = id,
                        coordinatorState = coordinatorState,
                        onResolveRetry = onResolveRetry,
                        onBack = closeDetail,
                        modifier = Modifier
                            .fillMaxSize()
                            .sheetPresentation(detailSheetPresentationState),
                    )
                }
                // Estimates open in their own Dialog, above the detail layer, and close through
                // the same lambda from back press, dismiss request and the sheet's close action.
                if (estimatesOpen) {
                    val estimatesSheetPresentationState = rememberSheetPresentationState()
                    val closeEstimates = {
                        estimatesSheetPresentationState.dismiss { estimatesOpen = false }
                    }
                    SideEffect { estimatesDismiss = closeEstimates }
                    DisposableEffect(estimatesSheetPresentationState) {
                        onDispose { estimatesDismiss = null }
                    }
                    BackHandler { closeEstimates() }
                    Dialog(
                        onDismissRequest = closeEstimates,
                        properties = DialogProperties(
                            usePlatformDefaultWidth = false,
                            decorFitsSystemWindows = false,
                        ),
                    ) {
                        IosSheetFrame(
                            presentationState = estimatesSheetPresentationState,
                        ) {
                            StrengthEstimatesSheet(
                                estimates = estimates ?: error("Required value was null."),
                                onClose = closeEstimates,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
                // Back press is not handled by the dialog itself, so it reaches the BackHandler
                // inside the chosen branch; other dismiss requests still go through dismissTop.
                if (checkPending) {
                    Dialog(
                        onDismissRequest = ::dismissTop,
                        properties = DialogProperties(
                            dismissOnBackPress = false,
                            dismissOnClickOutside = false,
                            usePlatformDefaultWidth = false,
                            decorFitsSystemWindows = false,
                        ),
                    ) {
                        if (isDemo) {
                            val demoSheetPresentationState = rememberSheetPresentationState()
                            // Closing the demo also clears checkMessage, so the next check starts
                            // without the previous notice.
                            val closeDemo = {
                                demoSheetPresentationState.dismiss {
                                    checkPending = false
                                    checkMessage = null
                                }
                            }
                            SideEffect { demoRepMaxDismiss = closeDemo }
                            DisposableEffect(demoSheetPresentationState) {
                                onDispose { demoRepMaxDismiss = null }
                            }
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .sheetPresentation(demoSheetPresentationState)
                                    .background(RepMaxDark.background)
                                    // Edge-to-edge Dialog paints behind bars; keep content inside safe insets.
                                    .safeDrawingPadding(),
                            ) {
                                BackHandler { closeDemo() }
                                // The callbacks, in order, update the target weight, set a notice
                                // that the demo records no attempt, and close the demo. Without a
                                // supplied visual state, the demo starts at RULES.
                                DemoRepMaxRouteHost(
                                    repMaxVisualState ?: RepMaxVisualState.RULES,
                                    checkTargetKg,
                                    { checkTargetKg = it },
                                    {
                                        checkMessage =
                                            "Демо не записывает попытку. Подключите реальные датчики для записи."
                                    },
                                    closeDemo,
                                    checkMessage,
                                )
                            }
                        } else {
                            // Unlike the demo, this box has no sheetPresentation modifier, so
                            // closing depends on the dismiss lambda that the flow host publishes.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(RepMaxDark.background)
                                    // Edge-to-edge Dialog paints behind bars; keep content inside safe insets.
                                    .safeDrawingPadding(),
                            ) {
                                BackHandler { repMaxDismiss?.invoke() }
                                // The first callback ends the check and drops the published
                                // dismiss. The second reloads progress. The third stores the
                                // flow's own dismiss lambda in repMaxDismiss, and that lambda is
                                // the one the BackHandler and dismissTop invoke.
                                RepMaxFlowRouteHost(
                                    sensorsScope,
                                    checkTargetKg,
                                    acquireRealRepMaxFeature,
                                    {
                                        checkPending = false
                                        repMaxDismiss = null
                                    },
                                    {
                                        coroutineScope.launch { progressStore.load(routeProgressScope) }
                                    },
                                    { repMaxDismiss = it },
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Centres the status text on a white full-screen column. The retry button appears only when retry
 * is non-null, and the close button is always shown.
 */
@Composable
private fun ProgressRouteMessage(
    text: String,
    retry: (() -> Unit)?,
    close: () -> Unit,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text)
        retry?.let {
            TextButton(onClick = it) { Text("Повторить") }
        }
        TextButton(onClick = close) { Text("Закрыть") }
    }
}
