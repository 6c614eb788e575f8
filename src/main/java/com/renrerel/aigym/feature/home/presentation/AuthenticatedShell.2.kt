package com.renrerel.aigym.feature.home.presentation

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.renrerel.aigym.core.ble.BoundSide
import com.renrerel.aigym.core.capture.CaptureRecoveryFeature
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.design.LocalPrimaryTabBarChrome
import com.renrerel.aigym.core.design.PrimaryTabBarChrome
import com.renrerel.aigym.core.observability.ClientObservability
import com.renrerel.aigym.feature.calendar.CalendarPresentation
import com.renrerel.aigym.feature.calendar.CalendarStore
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationCaptureStore
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationRead
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationState
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStore
import com.renrerel.aigym.feature.freeset.EquipmentResolveRead
import com.renrerel.aigym.feature.freeset.FreeSetStore
import com.renrerel.aigym.feature.freeset.FreeSetTrainingLinkage
import com.renrerel.aigym.feature.freeset.WarmupLadderStore
import com.renrerel.aigym.feature.goal.GoalStore
import com.renrerel.aigym.feature.history.HistoryStore
import com.renrerel.aigym.feature.home.HomeStore
import com.renrerel.aigym.feature.home.WeeklyStrengthSource
import com.renrerel.aigym.feature.home.WeeklyStrengthStore
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationCaptureStore
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationStore
import com.renrerel.aigym.feature.measurement.DemoMeasurementRecordingController
import com.renrerel.aigym.feature.measurement.MeasurementRoute
import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementState
import com.renrerel.aigym.feature.measurement.MeasurementStore
import com.renrerel.aigym.feature.measurement.ui.LocalWorkoutBenchStrength
import com.renrerel.aigym.feature.measurement.ui.WorkoutBenchStrength
import com.renrerel.aigym.feature.program.ProgramAcknowledgement
import com.renrerel.aigym.feature.program.ProgramCompletionEvent
import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramExecutionStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramState
import com.renrerel.aigym.feature.program.ProgramStore
import com.renrerel.aigym.feature.program.ProgramWeightStore
import com.renrerel.aigym.feature.program.ui.ProgramCompletionChrome
import com.renrerel.aigym.feature.program.ui.ProgramRoutePresentationHolder
import com.renrerel.aigym.feature.programcreation.ProgramCreationScope
import com.renrerel.aigym.feature.programcreation.ProgramCreationStore
import com.renrerel.aigym.feature.progress.ProgressStore
import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.recording.AndroidTrainingFeedbackService
import com.renrerel.aigym.feature.recording.LocalTrainingFeedback
import com.renrerel.aigym.feature.recording.TrainingFeedbackEnvironment
import com.renrerel.aigym.feature.sensors.RealSensorsFeature
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.feature.settings.data.AccountActions
import com.renrerel.aigym.feature.settings.data.SignalPreferences
import com.renrerel.aigym.feature.settings.data.SignalPreferencesStore
import com.renrerel.aigym.feature.settings.equipment.EquipmentStore
import com.renrerel.aigym.feature.settings.profile.ProfileStore
import com.renrerel.aigym.feature.settings.ui.SettingsDestination
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationScope
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationsController
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import java.math.BigDecimal

@Composable
fun AuthenticatedShell(
    observability: ClientObservability,
    state: AuthenticatedHomeCoordinator.State,
    calendarStore: CalendarStore,
    homeActivityStore: CalendarStore,
    weeklyStrengthStore: WeeklyStrengthStore,
    calendarScope: CalendarStore.Scope?,
    equipmentStore: EquipmentStore,
    equipmentScope: EquipmentStore.Scope?,
    historyStore: HistoryStore,
    historyScope: HistoryStore.Scope?,
    progressStore: ProgressStore,
    programStore: ProgramStore,
    programExecutionStore: ProgramExecutionStore?,
    freeSetStore: FreeSetStore?,
    warmupLadderStore: WarmupLadderStore?,
    programCompletionStore: ProgramCompletionStore,
    programWeightStore: ProgramWeightStore,
    programCreationStore: ProgramCreationStore,
    directCalibrationStore: DirectCalibrationStore,
    directCalibrationVisualFixtureActive: Boolean,
    resolveEquipmentLayout: suspend (ProgramScope, BigDecimal?) -> EquipmentResolveRead,
    legacyCalibrationStore: LegacyCalibrationStore,
    legacyCalibrationCaptureStore: LegacyCalibrationCaptureStore?,
    legacyCalibrationVisualFixtureActive: Boolean,
    programScope: ProgramScope?,
    measurementStore: MeasurementStore,
    measurementScope: MeasurementScope?,
    measurementState: MeasurementState,
    demoMeasurementRecordingController: DemoMeasurementRecordingController?,
    goalStore: GoalStore,
    goalScope: GoalStore.Scope?,
    profileStore: ProfileStore,
    profileScope: ProfileStore.Scope?,
    profileEmail: String?,
    signalPreferencesStore: SignalPreferencesStore,
    wearableNotificationsController: WearableNotificationsController,
    accountActions: AccountActions,
    isDemo: Boolean,
    demoVisualFixtures: DemoVisualFixtures,
    sensorsScope: SensorsScope?,
    existingSensorConnectionState: (SensorsScope) -> StateFlow<SensorsControllerState>,
    acquireRealSensorsFeature: suspend (SensorsScope) -> RealSensorsFeature,
    acquireRealCaptureFeature: suspend (SensorsScope) -> RealCaptureFeature,
    acquireCaptureRecovery: suspend (MeasurementScope) -> CaptureRecoveryFeature?,
    retryMeasurementOutbox: suspend (MeasurementScope) -> Boolean,
    acquireRealRepMaxFeature: suspend (SensorsScope) -> RealRepMaxFeature,
    releaseWorkoutSensors: (SensorsScope) -> Unit = {},
    activateWorkoutSensors: (SensorsScope) -> Unit = {},
    enterSensorsManagement: (SensorsScope) -> Unit = {},
    leaveSensorsManagement: (SensorsScope) -> Unit = {},
    onRetry: () -> Unit,
    onGoalRestarted: (GoalStore.Scope) -> Unit,
    onProgramAcknowledged: (ProgramAcknowledgement) -> Unit,
    onProgramCompletionAcknowledged: (ProgramCompletionEvent) -> Unit,
    onBeginProgramCreation: (ProgramScope, DirectCalibrationRead?) -> ProgramCreationScope,
    onProgramCreated: (ProgramScope) -> Unit,
    onLogout: (Long) -> Unit,
    directCalibrationCaptureStore: DirectCalibrationCaptureStore?,
    modifier: Modifier = Modifier,
) {
    val summary = state as? AuthenticatedHomeCoordinator.State.Summary
    // Measurement state left over from another scope is ignored, so no selected session is read
    // from it.
    val selectedSession = measurementState
        .takeIf { phase -> phase.scope == measurementScope }
        ?.selectedSession
    // Non-null only for a completed session. Combining id and finish time, for example
    // "42:<finishedAt>", gives a new key each time a session completes, which refreshes home
    // activity.
    val completedMeasurementCycle = selectedSession
        ?.takeIf { session -> session.status == "COMPLETED" }
        ?.let { session -> "${session.id}:${session.finishedAt}" }
    val homeActivity = rememberHomeActivity(
        store = homeActivityStore,
        scope = calendarScope?.takeUnless { scope -> scope.isDemo },
        completedMeasurementCycle = completedMeasurementCycle,
    )
    val weeklyStrengthScope = measurementScope?.let { scope ->
        WeeklyStrengthStore.Scope(scope.accountId, scope.athleteId, scope.generation, scope.isDemo)
    }
    val weeklyStrengthState by weeklyStrengthStore.state.collectAsState()
    // Reload weekly strength whenever the selected session changes its shape or status.
    LaunchedEffect(
        weeklyStrengthScope,
        selectedSession?.id,
        selectedSession?.setCount,
        selectedSession?.status,
    ) {
        val scope = weeklyStrengthScope
        if (scope == null) {
            // With no measurement scope, the store is invalidated rather than left holding the
            // previous scope's data.
            weeklyStrengthStore.invalidateForSessionGeneration(invalidatedSessionGeneration = -1L)
        } else {
            // Configure precedes load so the load runs against the new scope.
            weeklyStrengthStore.configure(scope)
            weeklyStrengthStore.load(scope)
        }
    }
    val sensorsControllerState = sensorsScope
        ?.let(existingSensorConnectionState)
        ?.collectAsState()
    // Peripherals count only when the controller is Open for the current sensors scope. Otherwise
    // the list is empty and both battery percents are null.
    val sensorsPeripherals = (sensorsControllerState?.value as? SensorsControllerState.Open)
        ?.takeIf { it.scope == sensorsScope }
        ?.peripherals
        ?: emptyList()
    // The first connected peripheral bound to the side wins. A disconnected one never supplies a
    // battery value.
    val leftShoeBatteryPercent = sensorsPeripherals
        .firstOrNull { peripheral ->
            peripheral.isConnected && peripheral.assignedSide == BoundSide.LEFT
        }
        ?.batteryPercent
    val rightShoeBatteryPercent = sensorsPeripherals
        .firstOrNull { peripheral ->
            peripheral.isConnected && peripheral.assignedSide == BoundSide.RIGHT
        }
        ?.batteryPercent
    val wearableNotificationScope = measurementScope?.let { scope ->
        WearableNotificationScope(scope.accountId, scope.athleteId, scope.generation, scope.isDemo)
    }
    LaunchedEffect(wearableNotificationScope) {
        val scope = wearableNotificationScope
        if (scope == null) {
            // With no scope, notifications are invalidated instead of staying configured for the
            // previous scope.
            wearableNotificationsController.invalidateForSessionGeneration(invalidatedSessionGeneration = -1L)
        } else {
            wearableNotificationsController.configure(scope)
        }
    }
    val sensorsFixture = demoVisualFixtures.sensorsVisualState
    val recordingFixture = demoVisualFixtures.liveRecordingVisualState
    val repMaxFixture = demoVisualFixtures.repMaxVisualState
    val programFixture = demoVisualFixtures.programExecutionVisualState
    val freeWarmupFixture = demoVisualFixtures.freeWarmupVisualState
    // Keyed on demo state, fixtures and programScope. A change in any of them throws away the
    // current route and recomputes the start route, so a non-demo account goes back to Summary.
    var route by remember(
        isDemo,
        sensorsFixture,
        recordingFixture,
        programFixture,
        freeWarmupFixture,
        programScope,
    ) {
        mutableStateOf<AuthenticatedRoute>(
            when {
                isDemo && recordingFixture != null -> AuthenticatedRoute.LiveRecording
                isDemo && sensorsFixture != null -> AuthenticatedRoute.Sensors
                isDemo && freeWarmupFixture != null -> AuthenticatedRoute.LiveRecording
                isDemo && programFixture != null && programScope != null ->
                    AuthenticatedRoute.Program(programScope)
                isDemo && legacyCalibrationVisualFixtureActive && programScope != null ->
                    AuthenticatedRoute.Training(programScope, legacy = true)
                else -> AuthenticatedRoute.Summary
            },
        )
    }
    // Not keyed, so the back target survives a reset of route.
    var returnRoute by remember { mutableStateOf<AuthenticatedRoute>(AuthenticatedRoute.Summary) }
    // Reports the visible screen for analytics.
    LaunchedEffect(route, measurementState.route, profileScope) {
        // Only Summary, Calendar, Profile and Measurements are reported. Nothing is sent for other
        // routes or while profileScope is null.
        val screen = when (route) {
            AuthenticatedRoute.Summary -> "home"
            AuthenticatedRoute.Calendar -> "calendar"
            AuthenticatedRoute.Profile -> "profile"
            AuthenticatedRoute.Measurements -> when (measurementState.route) {
                MeasurementRoute.List -> "measurement_list"
                MeasurementRoute.Session -> "measurement_session"
                MeasurementRoute.Preparation -> "measurement_preparation"
                MeasurementRoute.Weight -> "measurement_weight"
                MeasurementRoute.Summary -> "measurement_summary"
                is MeasurementRoute.Result -> "measurement_result"
            }
            else -> null
        }
        if (screen != null) {
            val scope = profileScope
            if (scope != null) {
                observability.screen(screen, scope.accountId, scope.sessionGeneration)
            }
        }
    }
    var measurementOrigin by remember { mutableStateOf<AuthenticatedRoute>(AuthenticatedRoute.Summary) }
    var previousReturnRoute by remember { mutableStateOf<AuthenticatedRoute>(AuthenticatedRoute.Summary) }
    var calendarPresentationState by remember(calendarScope) { mutableStateOf(CalendarPresentation()) }
    var showsHistory by remember(historyScope) { mutableStateOf(false) }
    var settingsDestination by remember(profileScope) { mutableStateOf<SettingsDestination?>(null) }
    var deferredSettingsDestination by remember(profileScope) { mutableStateOf<SettingsDestination?>(null) }
    var deferredGoalRoute by remember(goalScope) {
        mutableStateOf<AuthenticatedRoute.GoalSelection?>(null)
    }
    val programPresentationHolder = remember(programScope) { ProgramRoutePresentationHolder() }
    var configuredEquipmentScope by remember(equipmentScope) { mutableStateOf<EquipmentStore.Scope?>(null) }
    var profileVisit by remember { mutableStateOf(0L) }
    var profileWasActive by remember { mutableStateOf(false) }
    val equipmentState by equipmentStore.state.collectAsState()
    val directCalibrationState by directCalibrationStore.state.collectAsState()
    val programState by programStore.state.collectAsState()
    val programEmptyStateScope = rememberCoroutineScope()
    var manualMeasurementEntry by remember { mutableStateOf(false) }

    // Demo accounts enter a manual workout once the store has caught up with the scope.
    LaunchedEffect(manualMeasurementEntry, measurementScope) {
        val scope = measurementScope ?: return@LaunchedEffect
        if (!manualMeasurementEntry || !scope.isDemo) return@LaunchedEffect
        // Suspends until the store reports this scope, so the manual workout is not entered
        // against a previous scope. If the effect is cancelled first, the flag stays true and the
        // entry is retried for the next demo scope.
        measurementStore.state.first { it.scope == scope }
        measurementStore.enterManualWorkout(scope)
        manualMeasurementEntry = false
    }

    if (
        route is AuthenticatedRoute.ProgramCreation ||
        route is AuthenticatedRoute.FreeSet ||
        route is AuthenticatedRoute.Warmup ||
        (route == AuthenticatedRoute.LiveRecording && isDemo && freeWarmupFixture != null)
    ) {
        ProgramCompletionChrome(true)
    }
    val navigate: (AuthenticatedRoute) -> Unit = { target ->
        if (
            route == AuthenticatedRoute.Measurements &&
            target != AuthenticatedRoute.Measurements &&
            measurementState.scope == measurementScope
        ) {
            measurementScope?.let(measurementStore::cancelPreparation)
        }
        if (target == AuthenticatedRoute.Measurements) {
            // Records where Measurements was entered from, so continueFromSensors can return
            // there.
            measurementOrigin = route
        }
        previousReturnRoute = returnRoute
        returnRoute = route
        route = target
    }
    val startTraining: () -> Unit = {
        if (programScope != null) {
            // `&&` binds first. The legacy fixture forces legacy training, and the
            // direct-calibration fixture suppresses legacy detection from state.
            val legacy = legacyCalibrationVisualFixtureActive ||
                !directCalibrationVisualFixtureActive && hasLegacyCalibrationContext(state)
            navigate(AuthenticatedRoute.Training(programScope, legacy))
        }
    }
    // This bypasses navigate, so leaving Sensors neither cancels measurement preparation nor
    // shifts previousReturnRoute.
    val continueFromSensors: () -> Unit = {
        val navigation = HomeNavigationPolicy.continueFromSensors(returnRoute, measurementOrigin)
        route = navigation.destination
        returnRoute = navigation.returnRoute
        measurementOrigin = navigation.measurementOrigin
    }
    val startFreeSet: () -> Unit = {
        if (programScope != null) {
            navigate(AuthenticatedRoute.FreeSet(programScope, FreeSetTrainingLinkage(), true))
        }
    }
    // Summary, Calendar and Profile are left out, so system back there falls through to the host.
    val backEnabled = route is AuthenticatedRoute.Pending ||
        route is AuthenticatedRoute.WorkoutDetail ||
        route is AuthenticatedRoute.Training ||
        route is AuthenticatedRoute.ProgramCreation ||
        route is AuthenticatedRoute.Program ||
        route is AuthenticatedRoute.FreeSet ||
        route is AuthenticatedRoute.Warmup ||
        route == AuthenticatedRoute.Measurements ||
        route == AuthenticatedRoute.Sensors ||
        route == AuthenticatedRoute.LiveRecording ||
        route == AuthenticatedRoute.Access ||
        route is AuthenticatedRoute.GoalSelection
    // Back pops one level and refills the oldest slot with Summary. After two backs, the next one
    // lands on Summary.
    BackHandler(enabled = backEnabled) {
        route = returnRoute
        returnRoute = previousReturnRoute
        previousReturnRoute = AuthenticatedRoute.Summary
    }
    // Deferred goal and settings targets are applied once no settings screen is open.
    LaunchedEffect(settingsDestination, deferredSettingsDestination) {
        // Nothing deferred is applied while a settings screen is open. Clearing
        // settingsDestination reruns this effect.
        if (settingsDestination != null) return@LaunchedEffect
        // A deferred goal selection wins over a deferred settings destination. The return means a
        // settings target left alongside it waits until one of the effect keys changes again.
        deferredGoalRoute?.let { goalSelection ->
            deferredGoalRoute = null
            navigate(goalSelection)
            return@LaunchedEffect
        }
        when (val deferred = deferredSettingsDestination) {
            SettingsDestination.Privacy -> {
                deferredSettingsDestination = null
                settingsDestination = SettingsDestination.Privacy
            }
            SettingsDestination.Equipment -> {
                deferredSettingsDestination = null
                settingsDestination = SettingsDestination.Equipment
            }
            SettingsDestination.SensorPosition -> {
                deferredSettingsDestination = null
                settingsDestination = SettingsDestination.SensorPosition
            }
            is SettingsDestination.Pending -> {
                deferredSettingsDestination = null
                navigate(AuthenticatedRoute.Pending(deferred.title))
            }
            SettingsDestination.Additional, null -> Unit
        }
    }
    LaunchedEffect(route) {
        // History is shown only while Calendar stays the route.
        if (route != AuthenticatedRoute.Calendar) {
            showsHistory = false
        }
        // profileVisit counts entries into Profile, not recompositions. The flag blocks a second
        // increment until the route leaves Profile.
        if (route == AuthenticatedRoute.Profile && !profileWasActive) {
            profileWasActive = true
            profileVisit += 1L
        } else if (route != AuthenticatedRoute.Profile) {
            profileWasActive = false
        }
    }
    // Leave a goal selection that belongs to a different goal scope.
    LaunchedEffect(goalScope, route) {
        val goalRoute = route as? AuthenticatedRoute.GoalSelection
        // Only a goal selection for a different, non-null goal scope is left. It goes back to
        // returnRoute without shifting history.
        if (goalRoute != null && goalScope != null && goalScope != goalRoute.scope) {
            route = returnRoute
        }
    }
    LaunchedEffect(profileVisit, route, equipmentScope) {
        // `&&` binds tighter than `||`, so this skips when no equipment scope exists, or when
        // Profile has never been visited and the route is not Warmup, FreeSet or Training. Either
        // a profile visit or a workout route is enough to load equipment.
        if (
            profileVisit <= 0L &&
            route !is AuthenticatedRoute.Warmup &&
            route !is AuthenticatedRoute.FreeSet &&
            route !is AuthenticatedRoute.Training ||
            equipmentScope == null
        ) {
            return@LaunchedEffect
        }
        // configuredEquipmentScope is remembered per equipmentScope, so it resets to null on every
        // scope change. The store is then configured before loading, which keeps it from loading
        // for a stale scope.
        if (configuredEquipmentScope != equipmentScope) {
            equipmentStore.configure(equipmentScope)
            configuredEquipmentScope = equipmentScope
            equipmentStore.load(equipmentScope)
        } else if (equipmentState is EquipmentStore.State.Idle || equipmentState is EquipmentStore.State.Failed) {
            equipmentStore.load(equipmentScope)
        }
    }
    // Options appear only once the store is configured for the current scope and Ready. This
    // avoids showing the previous scope's profile.
    val goalExerciseOptions = if (
        equipmentScope != null &&
        configuredEquipmentScope == equipmentScope &&
        equipmentState is EquipmentStore.State.Ready
    ) {
        (equipmentState as EquipmentStore.State.Ready).profile
    } else {
        null
    }
    val readyProgramState = programState as? ProgramState.Ready
    // False unless the program state is Ready. Then it is true when the snapshot has no execution.
    val programRequiresCreation = readyProgramState?.snapshot?.execution == null &&
        readyProgramState != null
    val routeState = route
    // Direct calibration is needed for non-legacy Training while calibration is in Setup, or for
    // Program when the program still needs creation.
    val directCalibrationRequired = (
        (routeState is AuthenticatedRoute.Training && !routeState.legacy) &&
            directCalibrationState is DirectCalibrationState.Setup
        ) || (routeState is AuthenticatedRoute.Program && programRequiresCreation)

    val context = LocalContext.current
    val trainingFeedbackService = remember(context) {
        AndroidTrainingFeedbackService(context)
    }
    // Closed when composition leaves or when a new context produces a new service.
    DisposableEffect(trainingFeedbackService) {
        onDispose { trainingFeedbackService.close() }
    }
    LaunchedEffect(profileScope) {
        val scope = profileScope ?: return@LaunchedEffect
        signalPreferencesStore.configure(scope.accountId, scope.isDemo)
    }
    val trainingFeedbackEnvironment = remember(trainingFeedbackService, signalPreferencesStore) {
        // Preferences are read on each use, so changes apply without rebuilding the environment.
        // Defaults are used until preferences load.
        TrainingFeedbackEnvironment(trainingFeedbackService) {
            signalPreferencesStore.preferences.value ?: SignalPreferences()
        }
    }
    val primaryTabBarChrome = remember { PrimaryTabBarChrome() }
    // Only Ready and OfflineCached home states supply a dashboard. Other states leave strength
    // progress null.
    val autoDashboard = summary?.home?.let { (it as? HomeStore.State.Ready)?.dashboard
        ?: (it as? HomeStore.State.OfflineCached)?.dashboard }
    val autoSoloVbtStrengthProgress = autoDashboard?.strengthProgress
    // A weekly read counts only if it belongs to the current weekly strength scope.
    val weeklyRead = weeklyStrengthState
        .let { it as? WeeklyStrengthStore.State.Ready }
        ?.takeIf { it.scope == weeklyStrengthScope }
        ?.value
    val workoutStrength = WorkoutBenchStrength(
        currentKg = (
            weeklyRead?.currentKg
                ?: autoSoloVbtStrengthProgress?.profileEstimate?.e1RmKg
            )?.toDouble(),
        deltaKg = weeklyRead?.deltaKg?.toDouble(),
        caption = when (weeklyRead?.source) {
            WeeklyStrengthSource.RECORD -> "1РМ · рекорд жима"
            WeeklyStrengthSource.ESTIMATE -> "Оценка 1РМ · жим лёжа"
            // With no source, a weekly read carrying a current value gets the plain label.
            // Anything else is labelled as an estimate.
            null ->
                if (weeklyRead != null && weeklyRead.currentKg != null) "1РМ · жим лёжа"
                else "Оценка 1РМ · жим лёжа"
        },
    )
    CompositionLocalProvider(
        LocalTrainingFeedback provides trainingFeedbackEnvironment,
        LocalPrimaryTabBarChrome provides primaryTabBarChrome,
        LocalWorkoutBenchStrength provides workoutStrength,
    ) {
    }

}
