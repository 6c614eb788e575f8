/*
 * Chooses between the plain measurement route host and a demo wrapper that adds a synthetic
 * recording flow, depending on whether a demo recording controller is supplied. The public entry
 * point turns the nullable measurement scope into callbacks that call MeasurementStore, and each
 * callback does nothing while the scope is null. The demo wrapper configures the controller with
 * the scope on every recomposition. While the controller's live recording belongs to the same
 * scope, it shows a live dashboard; otherwise it shows the regular route host with a recording
 * presentation whose start button goes to the controller.
 */
package com.renrerel.aigym.feature.measurement.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import com.renrerel.aigym.feature.measurement.DemoMeasurementRecordingController
import com.renrerel.aigym.feature.measurement.DemoMeasurementVisualFixture
import com.renrerel.aigym.feature.measurement.MeasurementExercise
import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementState
import com.renrerel.aigym.feature.measurement.MeasurementStore
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboard
import com.renrerel.aigym.feature.recording.ui.LiveRecordingDashboardUi
import com.renrerel.aigym.feature.recording.ui.LiveRecordingPalette
import kotlinx.coroutines.launch

/**
 * Builds the store callbacks once and passes the same set to either host, so both paths drive the
 * store identically. Offline finish and local selection are passed as empty lambdas in both
 * branches.
 */
@Composable
fun DemoMeasurementRouteHost(
    controller: DemoMeasurementRecordingController?,
    state: MeasurementState,
    scope: MeasurementScope?,
    store: MeasurementStore,
    onSensors: () -> Unit,
    onClose: () -> Unit,
) {
    // Coroutines launched here are cancelled when this composable leaves composition, so a pending
    // store load or create is dropped on navigation away.
    val async = rememberCoroutineScope()
    // The boolean is forwarded unchanged to loadSessions as its refresh argument.
    val load: (Boolean) -> Unit = { refresh ->
        scope?.let { currentScope -> async.launch { store.loadSessions(currentScope, refresh) } }
    }
    val create: () -> Unit = {
        scope?.let { currentScope ->
            async.launch { store.createSession(currentScope) }
        }
    }
    val open: (String) -> Unit = { sessionId ->
        scope?.let { currentScope ->
            async.launch { store.openSession(currentScope, sessionId) }
        }
    }
    val continueSession: () -> Unit = {
        scope?.let { currentScope ->
            async.launch { store.continueSelectedSession(currentScope) }
        }
    }
    val finish: () -> Unit = {
        scope?.let { currentScope ->
            async.launch { store.finishSession(currentScope) }
        }
    }
    // These callbacks call the store directly instead of launching, so showList, showSession,
    // prepareSet, openResult, setWeightKg and setExercise run synchronously on the calling thread.
    val back: () -> Unit = {
        scope?.let { currentScope -> store.showList(currentScope) }
    }
    val pick: () -> Unit = {
        scope?.let { currentScope -> store.showSession(currentScope) }
    }
    val guide: () -> Unit = {
        scope?.let { currentScope -> store.prepareSet(currentScope) }
    }
    val details: (String) -> Unit = { resultId ->
        scope?.let { currentScope -> store.openResult(currentScope, resultId) }
    }
    val weight: (Double) -> Unit = { value ->
        scope?.let { currentScope -> store.setWeightKg(currentScope, value) }
    }
    val exercise: (MeasurementExercise) -> Unit = { value ->
        scope?.let { currentScope -> store.setExercise(currentScope, value) }
    }
    val bench: (String) -> Unit = { resultId ->
        scope?.let { currentScope ->
            async.launch { store.loadBenchAnalysis(currentScope, resultId) }
        }
    }
    // Without a controller, no recording argument is passed, so MeasurementRouteHost falls back to
    // its own default for it.
    if (controller == null) {
        MeasurementRouteHost(
            state = state,
            scope = scope,
            onLoad = load,
            onCreate = create,
            onOpen = open,
            onContinue = continueSession,
            onFinish = finish,
            onFinishOffline = {},
            onSelectLocal = {},
            onShowList = back,
            onShowSession = pick,
            onPrepare = guide,
            onOpenResult = details,
            onWeight = weight,
            onExercise = exercise,
            onLoadBench = bench,
            onSensors = onSensors,
            onClose = onClose,
        )
        // Returning here keeps the demo host from composing as well.
        return
    }

    DemoMeasurementRecordingRouteHost(
        controller = controller,
        state = state,
        scope = scope,
        onLoad = load,
        onCreate = create,
        onOpen = open,
        onContinue = continueSession,
        onFinish = finish,
        onBack = back,
        onPick = pick,
        onGuide = guide,
        onDetails = details,
        onWeight = weight,
        onExercise = exercise,
        onBench = bench,
        onSensors = onSensors,
        onClose = onClose,
    )
}

/**
 * Shows either the live demo dashboard or the regular route host with a demo recording
 * presentation, using the callbacks built by the entry point.
 */
@Composable
private fun DemoMeasurementRecordingRouteHost(
    controller: DemoMeasurementRecordingController,
    state: MeasurementState,
    scope: MeasurementScope?,
    onLoad: (Boolean) -> Unit,
    onCreate: () -> Unit,
    onOpen: (String) -> Unit,
    onContinue: () -> Unit,
    onFinish: () -> Unit,
    onBack: () -> Unit,
    onPick: () -> Unit,
    onGuide: () -> Unit,
    onDetails: (String) -> Unit,
    onWeight: (Double) -> Unit,
    onExercise: (MeasurementExercise) -> Unit,
    onBench: (String) -> Unit,
    onSensors: () -> Unit,
    onClose: () -> Unit,
) {
    // Reading the controller's live flow as state recomposes this host whenever a synthetic
    // recording starts, stops or is cancelled.
    val live = controller.live.collectAsState().value
    // This scope is created outside the live branch, so a stop launched from the dashboard
    // keeps running when the recomposition after the stop switches back to the route host.
    val async = rememberCoroutineScope()
    // Runs on every recomposition with a non-null scope, not only on the first composition.
    scope?.let(controller::configure)
    // The dashboard appears only for a live recording of the current scope. For example, if
    // live.scope is A and the route now shows scope B, the route host is shown instead.
    if (live != null && live.scope == scope) {
        // System back cancels the recording through the controller instead of stopping it.
        BackHandler { controller.cancel(live.scope) }
        // For DEADLIFT the second and fourth values are null, the velocity list is empty and the
        // last flag is false. Other exercises get 0.62, the fixture velocities, 8.5 and true. The
        // first value is always the fixture velocity count.
        LiveRecordingDashboard(
            ui = LiveRecordingDashboardUi(
                DemoMeasurementVisualFixture.repVelocities.size,
                if (live.exercise == MeasurementExercise.DEADLIFT) null else 0.62,
                if (live.exercise == MeasurementExercise.DEADLIFT) {
                    emptyList()
                } else {
                    DemoMeasurementVisualFixture.repVelocities
                },
                if (live.exercise == MeasurementExercise.DEADLIFT) null else 8.5,
                LiveRecordingPalette.TARGET_REACHED,
                null,
                true,
                true,
                false,
                "\u0422\u0435\u0441\u0442\u043e\u0432\u044b\u0439 \u0440\u0435\u0436\u0438\u043c UI: \u0434\u0430\u043d\u043d\u044b\u0435 \u0441\u0438\u043d\u0442\u0435\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u0435.",
                live.exercise != MeasurementExercise.DEADLIFT,
            ),
            onStop = { async.launch { controller.stop(live.scope) } },
            onCancel = { controller.cancel(live.scope) },
        )
        // Returning prevents the route host from composing underneath the dashboard.
        return
    }

    // The demo reports both sensors as ready. Start begins a synthetic recording for the current
    // scope, and does nothing when the scope is null.
    val presentation = MeasurementRecordingPresentation(
        leftReady = true,
        rightReady = true,
        isBusy = false,
        onStart = {
            scope?.let(controller::start)
        },
        message =
            "\u0422\u0435\u0441\u0442\u043e\u0432\u044b\u0439 \u0440\u0435\u0436\u0438\u043c UI: \u043f\u043e\u0434\u0445\u043e\u0434 \u0431\u0443\u0434\u0435\u0442 \u043f\u043e\u043a\u0430\u0437\u0430\u043d \u0441 \u0441\u0438\u043d\u0442\u0435\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u043c\u0438 \u0434\u0430\u043d\u043d\u044b\u043c\u0438.",
    )
    // Identical to the no-controller call except that the demo recording presentation is supplied.
    MeasurementRouteHost(
        state = state,
        scope = scope,
        onLoad = onLoad,
        onCreate = onCreate,
        onOpen = onOpen,
        onContinue = onContinue,
        onFinish = onFinish,
        onFinishOffline = {},
        onSelectLocal = {},
        onShowList = onBack,
        onShowSession = onPick,
        onPrepare = onGuide,
        onOpenResult = onDetails,
        onWeight = onWeight,
        onExercise = onExercise,
        onLoadBench = onBench,
        onSensors = onSensors,
        onClose = onClose,
        recording = presentation,
    )
}
