/*
 * Hosts the free-set recording flow in Compose and shows one screen for each FreeSetState. It
 * configures the FreeSetStore for the program scope and gets a capture feature from live sensors
 * that match that scope. Rendering is gated in order: feature acquisition first, then recovery of
 * a saved set for the current preparation flow, then whether the feature is still current. Store
 * state belonging to another scope is drawn as Unconfigured. Side effects pass a matching
 * delivered capture to the store. Back presses are routed per state, so in-flight steps are not
 * dropped by leaving.
 */
package com.renrerel.aigym.feature.freeset.ui

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.renrerel.aigym.core.ble.BoundSide
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.freeset.AcceptedSetRead
import com.renrerel.aigym.feature.freeset.FreeSetState
import com.renrerel.aigym.feature.freeset.FreeSetStore
import com.renrerel.aigym.feature.freeset.FreeSetTrainingLinkage
import com.renrerel.aigym.feature.freeset.QuickSetAnalysisRead
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ui.ProgramMessageScreen
import com.renrerel.aigym.feature.recording.rememberLiveTrainingFeedback
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboard
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboardUi
import com.renrerel.aigym.feature.recording.ui.LiveRecordingPalette
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope
import java.math.BigDecimal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Drives the whole route from store.state. acquire runs once per live sensors scope and once more
 * for each retry. onClose is the only way this route leaves on its own, and it is reached from the
 * back handler and from the screen actions.
 */
@Composable
@Suppress("LongParameterList")
fun FreeSetRouteHost(
    store: FreeSetStore,
    scope: ProgramScope,
    linkage: FreeSetTrainingLinkage,
    quickOnly: Boolean,
    minWeightKg: Double,
    stepKg: Double,
    sensorsScope: SensorsScope?,
    acquire: suspend (SensorsScope) -> RealCaptureFeature?,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sensors are only used when they belong to the same live (non-demo) session as the program.
    val liveSensorsScope = sensorsScope
        ?.takeUnless { scope.isDemo || it.accountId != scope.accountId ||
            it.athleteId != scope.athleteId || it.sessionGeneration != scope.generation }
    // Keyed on liveSensorsScope, so a new sensors scope resets feature, acquired, failure flag and
    // retry count, and the acquisition effect runs again.
    var feature by remember(liveSensorsScope) {
        mutableStateOf<RealCaptureFeature?>(null)
    }
    var acquired by remember(liveSensorsScope) { mutableStateOf(false) }
    var acquisitionFailed by remember(liveSensorsScope) { mutableStateOf(false) }
    var retryCount by remember(liveSensorsScope) { mutableStateOf(0) }
    // Keyed on the route inputs rather than the sensors scope, so a new linkage, mode or scope
    // clears a stale recovery error.
    var recoveryError by remember(linkage, quickOnly, scope) { mutableStateOf<String?>(null) }
    var recoveryAttempt by remember(linkage, quickOnly, scope) { mutableStateOf(0) }
    val state by store.state.collectAsState()
    val coroutineScope = rememberCoroutineScope()

    // Configures the store first when needed. It re-prepares only from Unconfigured, or from a
    // Preparation of the same scope whose linkage or quickOnly differs. For example, quickOnly
    // false in the store and true here triggers prepare again. Later states such as Recording are
    // left untouched, so returning to the route does not reset a set in progress.
    androidx.compose.runtime.LaunchedEffect(scope, linkage, quickOnly) {
        if (!store.isConfiguredFor(scope)) store.configure(scope)
        when (val current = store.state.value) {
            FreeSetState.Unconfigured -> store.prepare(linkage, quickOnly)
            is FreeSetState.Preparation -> if (current.scope == scope && (
                current.linkage != linkage || current.quickOnly != quickOnly)
            ) store.prepare(linkage, quickOnly)
            else -> Unit
        }
    }
    // Clearing both flags first shows the loading screen during each attempt.
    // CancellationException is rethrown so that a key change or leaving composition is not
    // recorded as a failure. With no live sensors scope, the result is a null feature with no
    // failure, which leads to the "unavailable for this session" screen.
    androidx.compose.runtime.LaunchedEffect(liveSensorsScope, retryCount) {
        acquired = false
        acquisitionFailed = false
        var acquiredFeature: RealCaptureFeature? = null
        try {
            val current = liveSensorsScope
            if (current != null) acquiredFeature = acquire(current)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            acquisitionFailed = true
        }
        // The feature is assigned even after a failure, leaving it null, and acquired is set to
        // true so the message screen replaces the loader.
        feature = acquiredFeature
        acquired = true
    }

    // A store state whose scope differs from this route's scope is drawn as Unconfigured. Failed
    // is judged by the scope of its retained state.
    val rendered = state.takeIf { scopeOrNull(it) == scope } ?: FreeSetState.Unconfigured
    // Always enabled, so it consumes every back press. Recording stops through the feature.
    // Starting, Delivering, Attention and ReportRetry ignore back. A Failed state retaining
    // Delivering also ignores it, so the unsaved set is kept. Every other state closes.
    BackHandler(enabled = true) {
        when (rendered) {
            is FreeSetState.Recording -> feature?.let {
                coroutineScope.launch { store.stop(it) }
            }
            is FreeSetState.Starting, is FreeSetState.Delivering,
            is FreeSetState.Attention, is FreeSetState.ReportRetry -> Unit
            is FreeSetState.Failed -> if (rendered.retained !is FreeSetState.Delivering) {
                onClose()
            }
            else -> onClose()
        }
    }

    // A local copy so the delegated var can be smart-cast after the null check below.
    val currentFeature = feature
    if (!acquired) {
        FreeSetLoadingScreen("Подготавливаем запись…", modifier)
        return
    }
    // A null feature means either acquisition threw, which offers a retry through retryCount, or
    // there was no matching live sensors scope, which offers a return to the plan.
    if (currentFeature == null) {
        ProgramMessageScreen(
            title = "Запись недоступна",
            detail = if (acquisitionFailed) {
                "Не удалось подготовить запись. Попробуйте ещё раз или вернитесь к плану."
            } else {
                "Запись недоступна для текущей сессии."
            },
            actionTitle = if (acquisitionFailed) "Повторить" else "Вернуться к плану",
            onAction = { if (acquisitionFailed) retryCount += 1 else onClose() },
            modifier = modifier,
        )
        return
    }
    // These flows are collected only once a feature exists. Each key change above rebuilds them
    // for the new feature.
    val captureState by currentFeature.state.collectAsState()
    val readiness by currentFeature.readiness.collectAsState()
    val sensorState by currentFeature.sensorConnectionState.collectAsState()
    val liveFeedbackState by currentFeature.liveFeedback.collectAsState()
    val isCurrent by currentFeature.isCurrent.collectAsState()

    // Hands a delivery to the store only when both the capture id and the set id match the
    // Delivering attempt. The set id is compared as a string because the delivered context holds a
    // string. A Delivered state left over from an earlier attempt is ignored.
    androidx.compose.runtime.LaunchedEffect(captureState, rendered) {
        val delivered = captureState as? CaptureSessionState.Delivered ?: return@LaunchedEffect
        val delivering = rendered as? FreeSetState.Delivering ?: return@LaunchedEffect
        if (delivered.context.clientCaptureId == delivering.attempt.clientCaptureId &&
            delivered.context.clientSetId == delivering.attempt.clientSetId.toString()
        ) {
            store.acceptDelivered(currentFeature, delivered)
        }
    }
    // Runs again when the feature, the rendered state or the retry counter changes. It only acts
    // while the route is in Preparation.
    androidx.compose.runtime.LaunchedEffect(
        currentFeature,
        rendered,
        recoveryAttempt,
    ) {
        val owned = rendered as? FreeSetState.Preparation ?: return@LaunchedEffect
        try {
            // A pending capture for this flow is checked first, and a finalized one only when
            // nothing is pending.
            val recovered = currentFeature.pendingFree(owned.flowId) ?: currentFeature.finalizedFree(owned.flowId)
            // The store is compared with the captured Preparation after the suspending lookups, so
            // a state change made meanwhile, such as starting a recording, is not overwritten by
            // the recovery.
            if (recovered != null && store.state.value == owned) {
                store.recoverPending(recovered, owned.flowId, owned.quickOnly)
            }
            // Cleared even when nothing was recovered: finding no saved set counts as success.
            recoveryError = null
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // The error is shown only if the store is still in the same Preparation. Otherwise the
            // failure is stale and is dropped.
            if (store.state.value == owned) {
                recoveryError = "Не удалось проверить сохранённый подход."
            }
        }
    }

    // The recovery error screen takes priority over every flow state. Its retry bumps
    // recoveryAttempt to rerun the recovery effect.
    recoveryError?.let { error ->
        ProgramMessageScreen("Не удалось восстановить подход", error, "Повторить",
            { recoveryAttempt += 1 }, modifier)
        return
    }
    // A feature that is no longer current blocks all flow screens.
    if (!isCurrent) {
        FreeSetLoadingScreen("Запись больше недоступна для текущей сессии.", modifier)
        return
    }
    // In Preparation, the new weight is built from the Double's string form, so 62.5 becomes
    // exactly 62.5 rather than a long binary expansion.
    when (val current = rendered) {
        FreeSetState.Unconfigured,
        -> FreeSetLoadingScreen("Готовим подход…", modifier)
        is FreeSetState.Preparation -> FreeSetPreparationScreen(
            weightKg = current.selectedWeightKg.toDouble(),
            isQuickSet = current.quickOnly,
            ordinal = 1,
            exerciseTitle = "Жим лёжа",
            leftConnected = freeConnected(sensorState,liveSensorsScope,BoundSide.LEFT),
            rightConnected = freeConnected(sensorState,liveSensorsScope,BoundSide.RIGHT),
            minWeightKg = minWeightKg,
            maxWeightKg = 300.0,
            stepKg = stepKg,
            onWeightChanged = { store.selectWeight(BigDecimal(it.toString())) },
            onStartRecording = { coroutineScope.launch { store.start(currentFeature) } },
            onClose = onClose,
            modifier = modifier,
        )
        is FreeSetState.Starting -> FreeSetLoadingScreen("Подготавливаем запись…", modifier)
        is FreeSetState.Recording -> {
            // The screen is kept on only while Recording is composed. Leaving this branch disposes
            // the effect and clears the flag.
            FreeSetKeepAwake(active = true)
            rememberLiveTrainingFeedback(
                current.attempt,
                liveFeedbackState.provisionalRepCount,
                null,
                null,
                null,
            )
            // velocity stays null until the first rep is accepted. repVelocities follows the order
            // of acceptedReps.
            LiveRecordingDashboard(
                ui = LiveRecordingDashboardUi(
                    reps = liveFeedbackState.provisionalRepCount,
                    velocity = liveFeedbackState.lastAcceptedRep?.velocityMps,
                    repVelocities = liveFeedbackState.acceptedReps.map { it.velocityMps },
                    velocityLossPercent = liveFeedbackState.velocityLossPercent,
                    palette = LiveRecordingPalette.FREE,
                    targetRange = null,
                    leftSensorConnected = freeConnected(sensorState,liveSensorsScope,BoundSide.LEFT),
                    rightSensorConnected = freeConnected(sensorState,liveSensorsScope,BoundSide.RIGHT),
                    offline = false,
                    guidanceText = "Поднимайте с максимальной скоростью",
                ),
                onStop = { coroutineScope.launch { store.stop(currentFeature) } },
                onCancel = { coroutineScope.launch { store.cancel(currentFeature) } },
                modifier = modifier,
            )
        }
        is FreeSetState.Delivering -> FreeSetLoadingScreen("Сохраняем подход…", modifier)
        is FreeSetState.Summary -> QuickSetSummaryScreen(
            summary = current.accepted.toUi(current.quick),
            exerciseTitle = "Жим лёжа",
            onNextSet = { store.prepareAnother() },
            onDone = onClose,
            modifier = modifier,
        )
        is FreeSetState.AnalysisRetry -> QuickSetSummaryScreen(
            summary = current.accepted.toUi(null).copy(canRetryAnalysis = true),
            exerciseTitle = "Жим лёжа",
            onNextSet = { store.prepareAnother() },
            onDone = onClose,
            onRetryAnalysis = { coroutineScope.launch { store.retryAnalysis() } },
            modifier = modifier,
        )
        is FreeSetState.AnalysisUnavailable -> QuickSetSummaryScreen(
            summary = current.accepted.toUi(null).copy(analysisUnavailableText = current.reason),
            exerciseTitle = "Жим лёжа",
            onNextSet = { store.prepareAnother() },
            onDone = onClose,
            modifier = modifier,
        )
        is FreeSetState.Attention -> {
            // Terminal attention is detected by the phase's name, and only terminal attention
            // offers a return to the plan instead of another delivery attempt.
            val terminal = current.snapshot.phase.name == "TERMINAL_ATTENTION"
            ProgramMessageScreen(
                title = "Требуется внимание",
                detail = if (terminal) {
                    "Сохранённый подход нельзя продолжить автоматически."
                } else {
                    "Сохранённый подход требует восстановления."
                },
                actionTitle = if (terminal) "Вернуться к плану" else "Повторить доставку",
                onAction = {
                    if (terminal) onClose()
                    else coroutineScope.launch { retryPending(store, currentFeature, quickOnly) }
                },
                modifier = modifier,
            )
        }
        is FreeSetState.ReportRetry -> ProgramMessageScreen(
            title = "Подход сохранён",
            detail = "Не удалось получить сводку.",
            actionTitle = "Повторить",
            onAction = { coroutineScope.launch { store.retryReport() } },
            modifier = modifier,
        )
        is FreeSetState.Failed -> {
            // The retained state picks the recovery. Delivering retries the save, Preparation
            // restores preparation, and anything else closes the route.
            val retryableDelivery = current.retained is FreeSetState.Delivering
            ProgramMessageScreen(
                title = if (current.retained is FreeSetState.Preparation) "Не удалось начать запись" else "Не удалось сохранить подход",
                detail = current.message,
                actionTitle = when {
                    retryableDelivery -> "Повторить сохранение"
                    current.retained is FreeSetState.Preparation -> "Вернуться к подготовке"
                    else -> "Вернуться"
                },
                onAction = {
                    when {
                        retryableDelivery -> coroutineScope.launch { recoverStoppedFailure(store, currentFeature) }
                        current.retained is FreeSetState.Preparation -> store.restorePreparationAfterFailedStart()
                        else -> onClose()
                    }
                },
                modifier = modifier,
            )
        }
    }
}
/**
 * Failed has no scope of its own and takes the scope of the state it retains, recursing as needed.
 */
private fun scopeOrNull(state: FreeSetState): ProgramScope? = when (state) {
    FreeSetState.Unconfigured -> null
    is FreeSetState.Preparation -> state.scope
    is FreeSetState.Starting -> state.scope
    is FreeSetState.Recording -> state.scope
    is FreeSetState.Delivering -> state.scope
    is FreeSetState.Summary -> state.scope
    is FreeSetState.AnalysisRetry -> state.scope
    is FreeSetState.ReportRetry -> state.scope
    is FreeSetState.AnalysisUnavailable -> state.scope
    is FreeSetState.Attention -> state.scope
    is FreeSetState.Failed -> scopeOrNull(state.retained)
}
/**
 * Prefers the quick analysis weight and rep count when present. Otherwise it falls back to the
 * accepted set's weight and its completed reps. For example, three reps with two completed gives
 * 2. analysis is null whenever quick is null.
 */
private fun AcceptedSetRead.toUi(quick: QuickSetAnalysisRead?) = QuickSetSummaryUi(
    weightKg = quick?.weightKg ?: weight,
    repCount = quick?.completedRepsCount ?: reps.count { it.isCompleted },
    analysis = quick?.let {
        QuickSetAnalysisUi(
            perRepMeanConcentricVelocityMps = it.perRepMeanConcentricVelocityMps,
            fastestMeanConcentricVelocityMps = it.fastestMeanConcentricVelocityMps,
            velocityLossPct = it.velocityLossPct,
            crossSetVelocityLossPct = it.crossSetVelocityLossPct,
            estimated1RmKg = it.estimated1RmKg,
            loadEstimates = it.loadEstimates.map { estimate -> QuickSetLoadEstimateUi(
                percentage = estimate.percentage,
                weightKg = estimate.weightKg,
            ) },
        )
    },
)
/**
 * A plain text placeholder used for every loading and waiting state.
 */
@Composable private fun FreeSetLoadingScreen(message: String, modifier: Modifier) {
    Text(message, modifier)
}
/**
 * True only when the controller is Open for the same sensors scope and some peripheral assigned to
 * the side is connected. Any other controller state, or null peripherals, gives false.
 */
private fun freeConnected(state: SensorsControllerState,scope: SensorsScope?,side: BoundSide)=
    (state as? SensorsControllerState.Open)?.let { it.scope==scope && it.peripherals?.any { p->p.assignedSide==side&&p.isConnected } == true } ?: false
/**
 * Does nothing when no Activity is available. Because of the active key, turning it off also
 * clears the flag on dispose.
 */
@Composable private fun FreeSetKeepAwake(active: Boolean) {
    val activity = LocalActivity.current as? Activity ?: return
    DisposableEffect(activity, active) {
        if (active) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
}
