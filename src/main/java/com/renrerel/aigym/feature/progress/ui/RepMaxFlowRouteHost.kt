/*
 * Hosts the full rep-max attempt flow on one screen, from getting a feature for the sensor scope
 * through rules, recording, upload, review and result. The host first acquires a
 * RealRepMaxFeature, then calls open on it, then renders whatever RepMaxStore state the feature's
 * store emits. Each user action goes through one local launch helper, which lets only one store
 * call run at a time. Window state is adjusted while the host is shown: the keep-screen-on flag
 * during recording and the bar colours by RepMaxChrome. The parent receives a close callback
 * through onDismissGuard only while no action is locked.
 */
package com.renrerel.aigym.feature.progress.ui

import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.renrerel.aigym.core.ble.BoundSide
import com.renrerel.aigym.core.capture.CapturePurpose
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.progress.repmax.RepMaxStore
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboard
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboardUi
import com.renrerel.aigym.feature.recording.ui.LiveRecordingPalette
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope
import java.math.BigDecimal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
public fun RepMaxFlowRouteHost(
    sensorsScope: SensorsScope?,
    initialWeightKg: BigDecimal,
    acquire: suspend (SensorsScope) -> RealRepMaxFeature?,
    onClose: () -> Unit,
    onRefreshProgress: () -> Unit,
    onDismissGuard: ((() -> Unit)?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // All six flags are keyed on sensorsScope, so a different scope starts again from a fresh,
    // unacquired state with no feature.
    var feature by remember(sensorsScope) { mutableStateOf<RealRepMaxFeature?>(null) }
    var acquired by remember(sensorsScope) { mutableStateOf(false) }
    var acquireFailed by remember(sensorsScope) { mutableStateOf(false) }
    // Raising this counter re-runs both the acquire effect and the open effect, because each uses
    // it as a key; retry buttons work this way.
    var acquisitionVersion by remember(sensorsScope) { mutableIntStateOf(0) }
    var recovering by remember(sensorsScope) { mutableStateOf(true) }
    var recoveryFailed by remember(sensorsScope) { mutableStateOf(false) }

    // Resets every status flag before each attempt, so a retry first shows the preparing text
    // again rather than the previous failure. When sensorsScope is null, acquire is never called
    // and feature becomes null, so the route then shows the failure message with a retry.
    LaunchedEffect(sensorsScope, acquisitionVersion) {
        acquired = false
        acquireFailed = false
        recovering = true
        recoveryFailed = false
        try {
            val value = sensorsScope?.let { acquire(it) }
            feature = value
        } catch (error: CancellationException) {
            acquired = true
            throw error
        } catch (_: Throwable) {
            acquireFailed = true
        } finally { acquired = true }
    }

    val activeFeature = feature
    // One message covers four cases: no scope, not yet acquired, acquire threw, or acquire
    // returned null. Before acquisition ends it shows progress text with no retry. After that it
    // shows failure text with a retry that bumps acquisitionVersion.
    if (sensorsScope == null || !acquired || acquireFailed || activeFeature == null) {
        RepMaxRouteMessage(
            text = if (!acquired) "Подготавливаем попытку…" else "Не удалось подготовить попытку.",
            retry = if (acquired) { { acquisitionVersion += 1 } } else null,
            close = onClose,
            modifier = modifier,
        )
        return
    }

    val storeState by activeFeature.store.state.collectAsState()
    val isCurrent by activeFeature.isCurrent.collectAsState()
    val sensors by activeFeature.sensorConnectionState.collectAsState()
    val liveFeedback by activeFeature.liveFeedback.collectAsState()
    val captureState by activeFeature.state.collectAsState()
    // Built once per feature from the feature's own scope ids and passed to every store call
    // below, so all calls use the same Scope value.
    val repMaxScope = remember(activeFeature) {
        RepMaxStore.Scope(activeFeature.scope.accountId, activeFeature.scope.athleteId, activeFeature.scope.sessionGeneration, false)
    }
    val coroutineScope = rememberCoroutineScope()

    // These per-attempt UI values are keyed on the feature, so a newly acquired feature starts
    // from initialWeightKg with no confirmed reps and no message.
    var draftKg by remember(activeFeature) { mutableStateOf(initialWeightKg) }
    var confirmedReps by remember(activeFeature) { mutableStateOf<Int?>(null) }
    var nearFailure by remember(activeFeature) { mutableStateOf(false) }
    var reviewAttemptId by remember(activeFeature) { mutableStateOf<String?>(null) }
    var actionRunning by remember(activeFeature) { mutableStateOf(false) }
    var recoveryMessage by remember(activeFeature) { mutableStateOf<String?>(null) }

    fun closeRoute() {
        // Close is refused while an action runs. It is also refused unless the store reports
        // Success for close, and in that case onClose is not called and the route stays open.
        if (!actionRunning && activeFeature.store.close(repMaxScope) == RepMaxStore.Result.Success) {
            onClose()
        }
    }

    // Runs one store action at a time while the sensor connection is current.
    fun launch(action: suspend () -> Unit) {
        // Calls made while the connection is not current, or while another action runs, are
        // dropped with no queueing. actionRunning is set before the coroutine starts, so a second
        // tap in the same frame is rejected.
        if (!isCurrent || actionRunning) return
        actionRunning = true
        coroutineScope.launch {
            try {
                action()
                // A success clears any earlier error text. Any failure other than cancellation is
                // swallowed and turned into a generic message, and the finally block always
                // unlocks actions again.
                recoveryMessage = null
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
                recoveryMessage = "Не удалось выполнить действие. Повторите попытку."
            } finally {
                actionRunning = false
            }
        }
    }

    // Opens the feature after acquisition and each time a retry bumps the version. While this
    // runs, recovering holds the screen on a progress message and keeps actions locked.
    LaunchedEffect(activeFeature, acquisitionVersion) {
        recovering = true
        recoveryFailed = false
        try {
            activeFeature.open()
        } catch (error: CancellationException) {
            recovering = false
            throw error
        } catch (_: Throwable) {
            // An open failure sets recoveryFailed and returns early, so the code that clears
            // recoveryMessage below does not run and the failure text stays visible.
            recoveryMessage = "Не удалось восстановить попытку."
            recoveryFailed = true
            recovering = false
            return@LaunchedEffect
        }
        recoveryMessage = null
        recovering = false
    }

    val reviewed = storeState as? RepMaxStore.State.Reviewing
    // Keyed on the reviewed attempt id, so it runs once per new attempt and not on every busy
    // change of that attempt. reviewAttemptId also blocks a reset when the same id comes back
    // after the state leaves Reviewing. Example: detectedReps 7 is outside 1..5, so confirmedReps
    // stays null.
    LaunchedEffect(reviewed?.attempt?.id) {
        val attempt = (storeState as? RepMaxStore.State.Reviewing)?.attempt ?: return@LaunchedEffect
        if (reviewAttemptId == attempt.id) return@LaunchedEffect
        reviewAttemptId = attempt.id
        // A newly reviewed attempt starts from its detected reps when they are in 1..5.
        confirmedReps = attempt.detectedReps?.takeIf { count -> count in 1..5 }
        nearFailure = false
    }

    // The single lock used by the back handler, the dismiss guard and the enabled flags of the
    // screens. It is true while open is running, when the connection is not current, while an
    // action runs, in the transitional store states, or when the reviewed attempt reports busy.
    val actionsLocked = recovering || !isCurrent || actionRunning ||
        storeState is RepMaxStore.State.Starting ||
        storeState is RepMaxStore.State.Uploading ||
        storeState is RepMaxStore.State.CapturePending ||
        reviewed?.busy == true

    // Keeps the screen on while recording and clears the flag on dispose unless it was already set.
    val activity = LocalActivity.current
    // The effect restarts whenever recording changes, so the flag is added on entering Recording.
    // When recording ends, the previous effect's dispose clears it, except when the flag was set
    // before that effect began.
    val recording = storeState is RepMaxStore.State.Recording
    DisposableEffect(activity, recording) {
        // True when the window already had FLAG_KEEP_SCREEN_ON, and also when there is no activity
        // or window. In either case dispose leaves the flag alone.
        val alreadyKeptOn = activity?.window?.attributes
            ?.let { (it.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0 } != true
        val window = activity?.window
        if (recording && window != null) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            if (!alreadyKeptOn) activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    // Bars use the dark surface on every screen except recording, which gets light bars.
    RepMaxChrome(storeState !is RepMaxStore.State.Recording)

    // The empty handler consumes back presses, so back does nothing during recording or while
    // actions are locked.
    BackHandler(enabled = storeState is RepMaxStore.State.Recording || actionsLocked) {}
    val latestGuard by rememberUpdatedState(onDismissGuard)
    val latestClose by rememberUpdatedState(::closeRoute)
    // Remembered per feature and calling through rememberUpdatedState, so the parent holds one
    // stable callback that still reads the current actionRunning and store state when invoked.
    val closeCurrent = remember(activeFeature) { { latestClose() } }
    // Gives the parent null while locked and the close callback otherwise. Dispose always clears
    // it, so a stale guard never outlives this screen.
    DisposableEffect(activeFeature, actionsLocked) {
        val request = closeCurrent
        latestGuard(if (actionsLocked) null else request)
        onDispose { latestGuard(null) }
    }

    // These checks come after all effects and remembered state, so the keep-screen, chrome, back
    // and guard effects stay in place whichever message is shown.
    if (!isCurrent) {
        RepMaxRouteMessage("Подключение к датчикам закрыто.", retry = null, close = onClose, modifier = modifier)
        return
    }
    if (recovering) {
        RepMaxRouteMessage("Восстанавливаем попытку…", retry = null, close = null, modifier = modifier)
        return
    }
    if (recoveryFailed) {
        RepMaxRouteMessage(
            recoveryMessage ?: "Не удалось восстановить попытку.",
            retry = { acquisitionVersion += 1 },
            close = onClose,
            modifier = modifier,
        )
        return
    }

    // Each store state maps to one screen, and every button that calls the store goes through
    // launch, which respects the one-action rule.
    when (val state = storeState) {
        // The rules screen stays visible during Starting. There the first boolean is false because
        // of the Starting check, and the second follows actionsLocked.
        RepMaxStore.State.IdleRules, RepMaxStore.State.Starting -> RepMaxRulesScreen(
            draftKg,
            { draftKg = it },
            { launch { activeFeature.start(draftKg) } },
            ::closeRoute,
            isCurrent && !actionsLocked && state !is RepMaxStore.State.Starting,
            actionsLocked,
            recoveryMessage,
            modifier,
        )
        is RepMaxStore.State.CapturePending -> {
            // The only button cancels the pending recording, and close is null, so this state
            // offers no plain exit.
            RepMaxRouteMessage(
                "Сохранённая попытка ожидает восстановления.",
                retry = { launch { cancelPendingRecording(activeFeature, repMaxScope) } },
                close = null,
                modifier = modifier,
                retryLabel = "Отменить попытку",
            )
        }
        is RepMaxStore.State.Recording -> {
            // Shows the dashboard only when the live capture belongs to this attempt. The capture
            // purpose must be REP_MAX_ATTEMPT, both contextId and prescriptionId must equal the
            // attempt id ignoring case, and ordinal must be 1. Any mismatch, or no live recording,
            // shows a message with only a close button.
            val liveSession = captureState as? CaptureSessionState.Recording
            if (liveSession == null ||
                liveSession.frozen.purpose != CapturePurpose.REP_MAX_ATTEMPT ||
                !liveSession.frozen.contextId.toString().equals(state.attempt.id, ignoreCase = true) ||
                !liveSession.frozen.prescriptionId.toString().equals(state.attempt.id, ignoreCase = true) ||
                liveSession.frozen.ordinal != 1
            ) {
                RepMaxRouteMessage("Запись больше не принадлежит этой попытке.", retry = null, close = onClose, modifier = modifier)
                return
            }
            // Rep count, speeds and velocity loss come straight from liveFeedback. Each side's
            // sensor flag comes from the connected helper, checked against the feature's own
            // scope.
            LiveRecordingDashboard(
                ui = LiveRecordingDashboardUi(
                    reps = liveFeedback.provisionalRepCount,
                    velocity = liveFeedback.lastAcceptedRep?.velocityMps,
                    repVelocities = liveFeedback.acceptedReps.map { rep -> rep.velocityMps },
                    velocityLossPercent = liveFeedback.velocityLossPercent,
                    palette = LiveRecordingPalette.FREE,
                    targetRange = null,
                    leftSensorConnected = sensors.connected(activeFeature.scope, BoundSide.LEFT),
                    rightSensorConnected = sensors.connected(activeFeature.scope, BoundSide.RIGHT),
                    offline = false,
                    guidanceText = "Поднимайтесь с максимальной скоростью",
                ),
                { launch { activeFeature.store.finishRecording(repMaxScope) } },
                { launch { cancelRecordingAction(activeFeature, repMaxScope) } },
                modifier = modifier,
            )
        }
        is RepMaxStore.State.Uploading -> {
            // No buttons are shown while uploading. The back handler also blocks exit, because
            // Uploading counts as locked.
            RepMaxRouteMessage("Отправляем попытку…", retry = null, close = null, modifier = modifier)
        }
        is RepMaxStore.State.DeliveryPending -> {
            // A failed retry keeps the action error text in place of the default waiting text.
            RepMaxRouteMessage(
                recoveryMessage ?: "Попытка ожидает отправки.",
                retry = { launch { activeFeature.store.retryPendingDelivery(repMaxScope) } },
                close = ::closeRoute,
                modifier = modifier,
            )
        }
        is RepMaxStore.State.Reviewing -> {
            // While confirmedReps is null, the screen shows detectedReps, but confirm still sends
            // confirmedReps, which is null unless the user changed it.
            RepMaxConfirmationScreen(
                detectedReps = state.attempt.detectedReps,
                confirmedReps = confirmedReps ?: state.attempt.detectedReps,
                nearFailureDeclared = nearFailure,
                onRepsChange = { confirmedReps = it },
                onNearFailureChange = { nearFailure = it },
                onConfirm = {
                    launch { activeFeature.store.confirm(confirmedReps, nearFailure, repMaxScope) }
                },
                onCancel = {
                    launch { activeFeature.store.discard(repMaxScope) }
                },
                enabled = isCurrent && !actionsLocked,
                busy = actionsLocked,
                message = recoveryMessage,
                modifier = modifier,
            )
        }
        is RepMaxStore.State.Confirmed -> RepMaxResultScreen(
            isNewRecord = state.value.isNewRecord,
            estimateKg = state.value.estimate.estimateDisplayKg,
            priorRecordKg = state.value.priorPersonalBestKg,
            deltaKg = state.value.deltaKg,
            onContinue = {
                activeFeature.resetAfterTerminal()
                onRefreshProgress()
                closeRoute()
            },
            modifier = modifier,
        )
        // These terminal retries call the feature directly rather than through launch, so neither
        // isCurrent nor actionRunning gates them.
        RepMaxStore.State.AlreadyConfirmed -> RepMaxRouteMessage(
            "Попытка уже подтверждена. Обновите прогресс.",
            retry = {
                activeFeature.resetAfterTerminal()
                activeFeature.openFresh()
                onRefreshProgress()
            },
            close = ::closeRoute,
            retryLabel = "Новая попытка",
            modifier = modifier,
        )
        RepMaxStore.State.Discarded -> RepMaxRouteMessage(
            "Попытка отменена.",
            retry = { activeFeature.resetAfterTerminal(); activeFeature.openFresh() },
            close = ::closeRoute,
            retryLabel = "Новая попытка",
            modifier = modifier,
        )
        is RepMaxStore.State.Error -> {
            // Every recovery kind maps to one store retry call. Each branch also offers close
            // through closeRoute, so close is still refused while an action is running.
            when (state.recovery) {
                RepMaxStore.Recovery.RetryDelivery -> RepMaxRouteMessage(
                    state.message,
                    retry = { launch { activeFeature.store.retryPendingDelivery(repMaxScope) } },
                    close = ::closeRoute,
                    modifier = modifier,
                )
                RepMaxStore.Recovery.RetryConfirm -> RepMaxRouteMessage(
                    state.message,
                    retry = { launch { activeFeature.store.retryConfirm(repMaxScope) } },
                    close = ::closeRoute,
                    modifier = modifier,
                )
                RepMaxStore.Recovery.RetryDiscard -> {
                    RepMaxRouteMessage(
                        state.message,
                        retry = { launch { activeFeature.store.discard(repMaxScope) } },
                        close = ::closeRoute,
                        modifier = modifier,
                    )
                }
                RepMaxStore.Recovery.RefreshAttempt -> {
                    RepMaxRouteMessage(
                        state.message,
                        retry = { launch { refreshAttemptAction(activeFeature, repMaxScope) } },
                        close = ::closeRoute,
                        modifier = modifier,
                    )
                }
                RepMaxStore.Recovery.RetryStart -> {
                    RepMaxRouteMessage(
                        state.message,
                        retry = { launch { activeFeature.store.retryStart(repMaxScope) } },
                        close = ::closeRoute,
                        modifier = modifier,
                    )
                }
                // A TerminalDelivery error is handled by resetting and opening a fresh attempt
                // directly. Any other restart goes through the store inside launch.
                RepMaxStore.Recovery.Restart -> {
                    RepMaxRouteMessage(
                        state.message,
                        retry = if (state.kind == RepMaxStore.ErrorKind.TerminalDelivery) {
                            {
                                activeFeature.resetAfterTerminal()
                                activeFeature.openFresh()
                            }
                        } else {
                            { launch { activeFeature.store.restart(repMaxScope) } }
                        },
                        close = ::closeRoute,
                        modifier = modifier,
                    )
                }
            }
        }
    }
}

/**
 * Full-screen message used for every non-form state. Each button appears only when its callback is
 * non-null, and retryLabel renames the retry button.
 */
@Composable
public fun RepMaxRouteMessage(
    text: String,
    retry: (() -> Unit)?,
    close: (() -> Unit)?,
    modifier: Modifier,
    retryLabel: String = "Повторить",
) {
    // The background colour matches the dark bar surface that RepMaxChrome uses, 0xFF0A0A0B =
    // rgb(10, 10, 11).
    Box(
        modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0B)),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = text,
                color = Color.White,
            )
            if (retry != null) {
                TextButton(
                    onClick = retry,
                ) { Text(text = retryLabel, color = Color.White) }
            }
            if (close != null) {
                // The close label sets no colour, unlike the message text and the retry label.
                TextButton(onClick = close) { Text("Закрыть") }
            }
        }
    }
}

/**
 * Sets status and navigation bar colour and icon lightness, and restores the saved values on
 * dispose. Example: dark = true gives both bars rgb(10, 10, 11) with light icons turned off.
 * Without a ComponentActivity in the context chain, it does nothing.
 */
@Composable
public fun RepMaxChrome(dark: Boolean) {
    val activity = LocalContext.current.repMaxActivity() ?: return
    val view = LocalView.current
    // Inside a dialog, the view's parent supplies the dialog's own window, so the bars of that
    // window are styled rather than the activity's.
    val window = (view.parent as? DialogWindowProvider)?.window ?: activity.window
    DisposableEffect(window, view, dark) {
        val statusColor = window.statusBarColor
        val navigationColor = window.navigationBarColor
        val insets = WindowCompat.getInsetsController(window, view)
        val statusLight = insets.isAppearanceLightStatusBars
        val navigationLight = insets.isAppearanceLightNavigationBars
        val surface = if (dark) android.graphics.Color.rgb(10, 10, 11) else android.graphics.Color.WHITE
        window.statusBarColor = surface
        window.navigationBarColor = surface
        insets.isAppearanceLightStatusBars = !dark
        insets.isAppearanceLightNavigationBars = !dark
        onDispose {
            window.statusBarColor = statusColor
            window.navigationBarColor = navigationColor
            insets.isAppearanceLightStatusBars = statusLight
            insets.isAppearanceLightNavigationBars = navigationLight
        }
    }
}

/**
 * True only when the controller is Open for this same scope and some peripheral on the given side
 * is connected. Any other state, or a different scope, gives an empty list and so false.
 */
private fun SensorsControllerState.connected(scope: SensorsScope, side: BoundSide): Boolean =
    (this as? SensorsControllerState.Open)
        ?.takeIf { it.scope == scope }
        ?.peripherals
        .orEmpty()
        .any { it.assignedSide == side && it.isConnected }

/**
 * Walks down the wrapper chain until it finds a ComponentActivity. Returns null when the chain
 * ends without one.
 */
private fun Context.repMaxActivity(): ComponentActivity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is ComponentActivity) return context
        context = context.baseContext
    }
    return context as? ComponentActivity
}
