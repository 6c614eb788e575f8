package com.renrerel.aigym.feature.home.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import com.renrerel.aigym.core.observability.ClientObservability
import com.renrerel.aigym.feature.calendar.CalendarPresentation
import com.renrerel.aigym.feature.calendar.CalendarStore
import com.renrerel.aigym.feature.calendar.WorkoutCalendarRead
import com.renrerel.aigym.feature.calendar.ui.CalendarRouteHost
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationCaptureStore
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationRead
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStore
import com.renrerel.aigym.feature.directcalibration.ui.DirectCalibrationRouteHost
import com.renrerel.aigym.feature.freeset.FreeSetStore
import com.renrerel.aigym.feature.freeset.FreeSetTrainingLinkage
import com.renrerel.aigym.feature.freeset.WarmupLadderStore
import com.renrerel.aigym.feature.freeset.ui.FreeSetRouteHost
import com.renrerel.aigym.feature.freeset.ui.FreeWarmupVisualScreen
import com.renrerel.aigym.feature.freeset.ui.FreeWarmupVisualState
import com.renrerel.aigym.feature.freeset.ui.WarmupRouteHost
import com.renrerel.aigym.feature.goal.GoalStore
import com.renrerel.aigym.feature.goal.ui.GoalRouteHost
import com.renrerel.aigym.feature.history.HistoryStore
import com.renrerel.aigym.feature.history.ui.WorkoutDetailRouteHost
import com.renrerel.aigym.feature.home.WeeklyStrengthStore
import com.renrerel.aigym.feature.home.ui.HomeScreen
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationCaptureStore
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationStore
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationRouteHost
import com.renrerel.aigym.feature.measurement.DemoMeasurementRecordingController
import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementState
import com.renrerel.aigym.feature.measurement.MeasurementStore
import com.renrerel.aigym.feature.measurement.ui.DemoMeasurementRouteHost
import com.renrerel.aigym.feature.measurement.ui.RealMeasurementRouteHost
import com.renrerel.aigym.feature.measurement.ui.WorkoutBenchStrength
import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramExecutionStore
import com.renrerel.aigym.feature.program.ProgramStore
import com.renrerel.aigym.feature.program.ProgramWeightStore
import com.renrerel.aigym.feature.program.ui.ProgramExecutionVisualState
import com.renrerel.aigym.feature.program.ui.ProgramRouteHost
import com.renrerel.aigym.feature.program.ui.ProgramRoutePresentationHolder
import com.renrerel.aigym.feature.programcreation.ProgramCreationStore
import com.renrerel.aigym.feature.programcreation.ui.ProgramCreationRouteHost
import com.renrerel.aigym.feature.recording.ui.LiveRecordingVisualRouteHost
import com.renrerel.aigym.feature.recording.ui.LiveRecordingVisualState
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.feature.sensors.ui.RealSensorsRouteHost
import com.renrerel.aigym.feature.sensors.ui.SensorsVisualRouteHost
import com.renrerel.aigym.feature.sensors.ui.SensorsVisualState
import com.renrerel.aigym.feature.settings.data.AccountActions
import com.renrerel.aigym.feature.settings.equipment.EquipmentProfileRead
import com.renrerel.aigym.feature.settings.equipment.EquipmentStore
import com.renrerel.aigym.feature.settings.profile.ProfileStore
import com.renrerel.aigym.feature.settings.profile.ui.ProfileRouteHost
import com.renrerel.aigym.feature.settings.ui.AccessScreen
import com.renrerel.aigym.feature.settings.ui.SettingsDestination
import com.renrerel.aigym.feature.settings.ui.SettingsScreen
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationScope
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationsController
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

/** Chooses and builds the screen for the current authenticated route. */
@Composable
private fun RouteContent(
    isDemo: Boolean,
    demoVisualFixtures: DemoVisualFixtures,
    onNavigate: (AuthenticatedRoute) -> Unit,
    homeState: AuthenticatedHomeCoordinator.State,
    measurementScope: MeasurementScope?,
    onSummaryRetry: () -> Unit,
    weeklyStrengthScope: WeeklyStrengthStore.Scope?,
    coroutineScope: CoroutineScope,
    weeklyStrengthStore: WeeklyStrengthStore,
    benchBaselineRead: WorkoutCalendarRead?,
    benchStrength: WorkoutBenchStrength,
    summaryPrimaryCount: Int?,
    summarySecondaryCount: Int?,
    settingsDestination: MutableState<SettingsDestination?>,
    calendarStore: CalendarStore,
    calendarScope: CalendarStore.Scope,
    calendarPresentation: MutableState<CalendarPresentation>,
    showCalendarScreen: MutableState<Boolean>,
    legacyCalibrationStore: LegacyCalibrationStore,
    legacyCalibrationCaptureStore: LegacyCalibrationCaptureStore,
    hideLegacyActiveProgram: Boolean,
    equipmentProfile: EquipmentProfileRead?,
    sensorsScope: SensorsScope?,
    onSensorsContinue: (Any?, Any?) -> Unit,
    routeState: MutableState<AuthenticatedRoute>,
    nextProgramRoute: (AuthenticatedRoute) -> AuthenticatedRoute,
    directCalibrationStore: DirectCalibrationStore,
    directCalibrationCaptureStore: DirectCalibrationCaptureStore,
    hideDirectActiveProgram: Boolean,
    directCalibrationRoute: (AuthenticatedRoute, DirectCalibrationRead) -> AuthenticatedRoute,
    programStore: ProgramCreationStore,
    programExecutionVisualState: ProgramExecutionVisualState?,
    realProgramStore: ProgramStore,
    realProgramExecutionStore: ProgramExecutionStore,
    realProgramCompletionStore: ProgramCompletionStore,
    programWeightStore: ProgramWeightStore,
    programHolder: ProgramRoutePresentationHolder,
    onStartWorkSet: (Any?) -> Unit,
    onStartStimuliSet: (Any?) -> Unit,
    onCompleteSet: (Any?, Any?, Any?) -> Unit,
    freeSetStore: FreeSetStore?,
    equipmentStore: EquipmentStore,
    equipmentScope: EquipmentStore.Scope?,
    warmupLadderStore: WarmupLadderStore?,
    demoRecordingController: DemoMeasurementRecordingController,
    measurementState: MeasurementState,
    measurementStore: MeasurementStore,
    observability: ClientObservability,
    measurementCallback: (Any?) -> Unit,
    measurementSessionCallback: (Any?, Any?) -> Unit,
    measurementSetCallback: (Any?, Any?) -> Unit,
    wearableNotificationsController: WearableNotificationsController,
    wearableNotificationScope: WearableNotificationScope?,
    onMeasurementFinished: (SensorsScope) -> Unit,
    sensorsVisualState: SensorsVisualState?,
    onSensorsAutonomous: () -> Unit,
    onSensorsPaired: (Any?) -> Unit,
    onSensorsWarning: (Any?) -> Unit,
    onSensorsUnavailable: (Any?) -> Unit,
    freeWarmupVisualState: FreeWarmupVisualState?,
    liveRecordingVisualState: LiveRecordingVisualState?,
    goalStore: GoalStore,
    onGoalCompleted: (AuthenticatedRoute) -> Unit,
    profileStore: ProfileStore,
    profileScope: ProfileStore.Scope?,
    userDisplayName: String,
    accountActions: AccountActions,
    onOpenStats: (AuthenticatedRoute) -> Unit,
    historyStore: HistoryStore,
    workoutDetailScope: HistoryStore.Scope?,
    measurementNeedsSync: MutableState<Boolean>,
    weeklyStrengthState: State<WeeklyStrengthStore.State>,
    returnRouteState: MutableState<AuthenticatedRoute>,
    previousRouteState: MutableState<AuthenticatedRoute>,
    equipmentStoreState: State<EquipmentStore.State>,
    currentRoute: AuthenticatedRoute,
) {
    // The current route picks exactly one screen. The smart-cast value gives access to route data
    // such as scope, linkage or workout id, and most back actions restore previousRouteState.
    when (val screen = currentRoute) {
        AuthenticatedRoute.Summary -> {
            // In demo mode with a home fixture, a static screen is shown. Retry and goal actions
            // do nothing there, and any navigation goes to Measurements with the sync flag set.
            if (isDemo && demoVisualFixtures.homeVisualState != null) {
                HomeScreen(
                    state = demoVisualFixtures.homeVisualState,
                    onRetry = {},
                    onNavigate = {
                        measurementNeedsSync.value = true
                        onNavigate(AuthenticatedRoute.Measurements)
                    },
                    onGoalAction = {},
                )
            } else {
                // The retry reloads the summary first, then asks for weekly strength only when a
                // scope exists and it is not a demo scope. The unavailable flag uses the same
                // scope rules, so demo or missing scopes never show the weekly strength error.
                SummaryRoute(
                    state = homeState,
                    measurementsAvailable = measurementScope != null,
                    loadProgressSummary = {
                        onSummaryRetry()
                        val scope = weeklyStrengthScope ?: return@SummaryRoute
                        if (!scope.isDemo) weeklyStrengthStore.loadOncePerSession(scope, coroutineScope)
                    },
                    onNavigate = onNavigate,
                    onOpenMeasurements = {
                        measurementNeedsSync.value = true
                        onNavigate(AuthenticatedRoute.Measurements)
                    },
                    benchBaseline = benchBaselineRead,
                    benchStrength = benchStrength,
                    weeklyStrengthUnavailable = weeklyStrengthScope != null && !weeklyStrengthScope.isDemo &&
                        weeklyStrengthState.value is WeeklyStrengthStore.State.Unavailable,
                    summaryPrimaryCount = summaryPrimaryCount,
                    summarySecondaryCount = summarySecondaryCount,
                )
            }
        }
        // Privacy, about and equipment only set settingsDestination and leave the route unchanged.
        // Personal data, access and sensors navigate to their own routes.
        AuthenticatedRoute.Profile -> {
            SettingsScreen(
                onOpenPersonalData = { onNavigate(AuthenticatedRoute.PersonalData) },
                onOpenAccess = { onNavigate(AuthenticatedRoute.Access) },
                onOpenPrivacy = { settingsDestination.value = SettingsDestination.Privacy },
                onOpenAbout = { settingsDestination.value = SettingsDestination.Additional },
                onOpenSensors = { onNavigate(AuthenticatedRoute.Sensors) },
                onOpenEquipment = { settingsDestination.value = SettingsDestination.Equipment },
            )
        }
        AuthenticatedRoute.Calendar -> {
            // The presentation is read here and handed to the host. Changes are written back
            // through onPresentationChange, and opening training only raises showCalendarScreen
            // instead of changing the route.
            val presentation = calendarPresentation.value
            CalendarRouteHost(
                store = calendarStore,
                scope = calendarScope,
                homeState = homeState,
                presentation = presentation,
                onPresentationChange = { calendarPresentation.value = it },
                onRetry = onSummaryRetry,
                onSettings = { onNavigate(AuthenticatedRoute.Profile) },
                onWorkout = { onNavigate(AuthenticatedRoute.WorkoutDetail(it)) },
                onOpenTraining = { showCalendarScreen.value = true },
            )
        }
        is AuthenticatedRoute.Training -> key(screen.legacy) {
            // The key on screen.legacy makes switching between the legacy and direct hosts for the
            // same scope drop the remembered composition state of the host being left, instead of
            // reusing it.
            if (screen.legacy) {
                // The active-program hint is suppressed when hideLegacyActiveProgram is set.
                // Opening or creating a program stores the current return route as the previous
                // route, so that program screen's back action comes back here. The weight step is
                // built from a string, so it is exactly 2.5.
                LegacyCalibrationRouteHost(
                    store = legacyCalibrationStore,
                    captureStore = legacyCalibrationCaptureStore,
                    scope = screen.scope,
                    hasActiveProgram = !hideLegacyActiveProgram && hasActiveProgramForTraining(homeState),
                    weightStepKg = BigDecimal("2.5"),
                    equipmentProfile = equipmentProfile,
                    sensorsScope = sensorsScope,
                    onSensorsContinue = onSensorsContinue,
                    onOpenSensors = { onNavigate(AuthenticatedRoute.Sensors) },
                    onOpenProgram = {
                        previousRouteState.value = returnRouteState.value
                        routeState.value = AuthenticatedRoute.Program(screen.scope)
                    },
                    onCreateProgram = {
                        previousRouteState.value = returnRouteState.value
                        routeState.value = nextProgramRoute(screen)
                    },
                    onOpenDirectCalibration = {
                        routeState.value = AuthenticatedRoute.Training(screen.scope, legacy = false)
                    },
                    onBack = { routeState.value = returnRouteState.value },
                )
            } else {
                // Where the user lands after calibration is decided by directCalibrationRoute from
                // this route and the calibration result. Opening the program stores the return
                // route first, as in the legacy branch.
                DirectCalibrationRouteHost(
                    store = directCalibrationStore,
                    captureStore = directCalibrationCaptureStore,
                    scope = screen.scope,
                    hasActiveProgram = !hideDirectActiveProgram && hasActiveProgramForTraining(homeState),
                    onOpenProgram = {
                        previousRouteState.value = returnRouteState.value
                        routeState.value = AuthenticatedRoute.Program(screen.scope)
                    },
                    sensorsScope = sensorsScope,
                    onSensorsContinue = onSensorsContinue,
                    onOpenSensors = { onNavigate(AuthenticatedRoute.Sensors) },
                    onCalibrated = { read -> routeState.value = directCalibrationRoute(screen, read) },
                    onBack = { routeState.value = returnRouteState.value },
                )
            }
        }
        is AuthenticatedRoute.ProgramCreation -> ProgramCreationRouteHost(
            store = programStore,
            scope = screen.scope,
            onCreated = {
                previousRouteState.value = returnRouteState.value
                routeState.value = nextProgramRoute(screen)
            },
            onBack = { routeState.value = returnRouteState.value },
        )
        is AuthenticatedRoute.Program -> ProgramRouteHost(
            store = realProgramStore,
            executionStore = realProgramExecutionStore,
            completionStore = realProgramCompletionStore,
            weightStore = programWeightStore,
            scope = screen.scope,
            sensorsScope = sensorsScope,
            onSensorsContinue = onSensorsContinue,
            demoVisualState = if (isDemo) programExecutionVisualState else null,
            holder = programHolder,
            onBack = {
                programHolder.clearForClose()
                routeState.value = previousRouteState.value
            },
            onOpenSensors = { onNavigate(AuthenticatedRoute.Sensors) },
            onPrepareFreeSet = { linkageId ->
                onNavigate(AuthenticatedRoute.FreeSet(screen.scope, FreeSetTrainingLinkage(linkageId), false))
            },
            onPrepareWarmup = { execution, prescription ->
                onNavigate(AuthenticatedRoute.Warmup(screen.scope, execution, prescription))
            },
            onStartWorkSet = onStartWorkSet,
            onStartStimuliSet = onStartStimuliSet,
            onCompleteSet = onCompleteSet,
            equipmentRevision = equipmentProfile?.revision,
            onOpenEquipment = { settingsDestination.value = SettingsDestination.Equipment },
        )
        is AuthenticatedRoute.FreeSet -> {
            // This is the smallest plate denomination as a Double, for example 1.25 for plates of
            // 1.25, 2.5 and 5 kg. It is null when there is no equipment profile or the plate list
            // is empty, and either case sends the user to the equipment-unavailable screen below.
            val minPlateKg = equipmentProfile?.plates?.minOfOrNull { it.denominationKg.toDouble() }
            // The checks run in this order. Demo scopes get a fixture screen that needs neither a
            // store nor equipment, a missing store shows a placeholder, and missing equipment
            // shows a retry screen. Only then are the non-null store, profile and plate minimum
            // used.
            if (screen.scope.isDemo) {
                FreeWarmupVisualScreen(
                    visualState = if (screen.quickOnly) {
                        FreeWarmupVisualState.FREE_PREPARATION
                    } else {
                        FreeWarmupVisualState.FREE_122_5
                    },
                    onBack = { routeState.value = previousRouteState.value },
                )
            } else if (freeSetStore == null) {
                // With no free set store, only a placeholder with a back action is shown.
                RoutePendingScreen("Быстрый подход") {
                    routeState.value = previousRouteState.value
                }
            } else if (equipmentProfile == null || minPlateKg == null) {
                // If there is no equipment scope, the retry lambda returns early and does nothing;
                // the screen stays until the user goes back.
                EquipmentUnavailableRoute(
                    state = equipmentStoreState.value,
                    onRetry = { equipmentStore.loadOncePerSession(equipmentScope ?: return@EquipmentUnavailableRoute, coroutineScope) },
                    onBack = { routeState.value = previousRouteState.value },
                )
            } else {
                // Here freeSetStore, equipmentProfile and minPlateKg are all non-null. Bar mass is
                // converted to Double alongside the plate minimum.
                FreeSetRouteHost(
                    store = freeSetStore,
                    scope = screen.scope,
                    trainingLinkage = screen.linkage,
                    quickOnly = screen.quickOnly,
                    barMassKg = equipmentProfile.barMassKg.toDouble(),
                    minimumPlateKg = minPlateKg,
                    sensorsScope = sensorsScope,
                    onSensorsContinue = onSensorsContinue,
                    onBack = { routeState.value = previousRouteState.value },
                )
            }
        }
        is AuthenticatedRoute.Warmup -> {
            // Warmup needs the equipment profile but not a plate minimum, so it has one fewer
            // equipment check than the free set route.
            if (screen.scope.isDemo) {
                FreeWarmupVisualScreen(
                    visualState = FreeWarmupVisualState.WARMUP_FULL,
                    onBack = { routeState.value = previousRouteState.value },
                )
            } else if (warmupLadderStore == null) {
                // With no warmup ladder store, only a placeholder with a back action is shown.
                RoutePendingScreen("Разминка") { routeState.value = previousRouteState.value }
            } else if (equipmentProfile == null) {
                EquipmentUnavailableRoute(
                    state = equipmentStoreState.value,
                    onRetry = { equipmentStore.loadOncePerSession(equipmentScope ?: return@EquipmentUnavailableRoute, coroutineScope) },
                    onBack = { routeState.value = previousRouteState.value },
                )
            } else {
                WarmupRouteHost(
                    store = warmupLadderStore,
                    scope = screen.scope,
                    execution = screen.execution,
                    prescription = screen.prescription,
                    equipmentProfile = equipmentProfile,
                    sensorsScope = sensorsScope,
                    onSensorsContinue = onSensorsContinue,
                    onBack = { routeState.value = previousRouteState.value },
                )
            }
        }
        AuthenticatedRoute.Measurements -> {
            // The demo host uses the measurement store as its fixtures. Its back action clears the
            // sync request just as the real one does.
            if (isDemo) {
                DemoMeasurementRouteHost(
                    controller = demoRecordingController,
                    state = measurementState,
                    scope = measurementScope,
                    fixtures = measurementStore,
                    onOpenSensors = { onNavigate(AuthenticatedRoute.Sensors) },
                    onBack = {
                        measurementNeedsSync.value = false
                        routeState.value = previousRouteState.value
                    },
                )
            } else {
                // Arguments are passed by position, so their order must match the parameter list
                // of RealMeasurementRouteHost exactly. Several lambdas share a shape, so swapping
                // two of them would still compile while wiring the wrong action. Each store action
                // below does nothing while measurementScope is null.
                RealMeasurementRouteHost(
                    observability,
                    measurementState,
                    measurementScope,
                    sensorsScope,
                    onSensorsContinue,
                    measurementCallback,
                    measurementSessionCallback,
                    measurementSetCallback,
                    measurementStore,
                    wearableNotificationsController,
                    measurementNeedsSync.value,
                    { measurementNeedsSync.value = false },
                    { enabled ->
                        if (measurementScope != null) {
                            measurementStore.setOfflineMode(measurementScope, enabled, coroutineScope)
                        }
                    },
                    {
                        if (measurementScope != null) {
                            measurementStore.prepareWearableNotificationSync(
                                measurementScope,
                                coroutineScope,
                                wearableNotificationScope,
                                wearableNotificationsController,
                            )
                        }
                    },
                    { uploadId ->
                        if (measurementScope != null) {
                            measurementStore.importUpload(measurementScope, uploadId, coroutineScope)
                        }
                    },
                    {
                        if (measurementScope != null) {
                            measurementStore.retryMetrics(measurementScope, coroutineScope)
                        }
                    },
                    {
                        if (measurementScope != null) {
                            measurementStore.finish(
                                measurementScope,
                                coroutineScope,
                                observability,
                                wearableNotificationScope,
                                wearableNotificationsController,
                            )
                            // The sensors callback runs right after finish returns, and only when
                            // both a measurement scope and a sensors scope exist; without a
                            // sensors scope the finish still happens.
                            sensorsScope?.let(onMeasurementFinished)
                        }
                    },
                    {
                        // The finish is logged, and sensors are notified, only when
                        // requestOfflineFinish returns true; a false result leaves everything
                        // unchanged. The ticket carries the measurement scope's account id,
                        // generation and demo flag.
                        if (measurementScope != null && measurementStore.requestOfflineFinish(measurementScope)) {
                            observability.action(
                                ClientObservability.Ticket(
                                    measurementScope.accountId,
                                    measurementScope.generation,
                                    measurementScope.isDemo,
                                ),
                                "measurement_finish",
                            )
                            if (sensorsScope != null) {
                                onMeasurementFinished(sensorsScope)
                            }
                        }
                    },
                    { id ->
                        if (measurementScope != null) {
                            measurementStore.selectLocalDraft(measurementScope, id)
                        }
                    },
                    {
                        if (measurementScope != null) {
                            measurementStore.showList(measurementScope)
                        }
                    },
                    {
                        if (measurementScope != null) {
                            measurementStore.showSession(measurementScope)
                        }
                    },
                    {
                        if (measurementScope != null) {
                            measurementStore.prepareSet(measurementScope)
                        }
                    },
                    { id ->
                        if (measurementScope != null) {
                            measurementStore.openResult(measurementScope, id)
                        }
                    },
                    { weightKg ->
                        if (measurementScope != null) {
                            measurementStore.setWeightKg(measurementScope, weightKg)
                        }
                    },
                    { exercise ->
                        if (measurementScope != null) {
                            measurementStore.setExercise(measurementScope, exercise)
                        }
                    },
                    { draftId ->
                        if (measurementScope != null) {
                            measurementStore.deleteLocalDraft(measurementScope, draftId, coroutineScope)
                        }
                    },
                    { onNavigate(AuthenticatedRoute.Sensors) },
                    {
                        // Leaving clears the sync request before restoring the previous route, so
                        // a later visit starts without a pending sync unless it is set again.
                        measurementNeedsSync.value = false
                        routeState.value = previousRouteState.value
                    },
                )
            }
        }
        // Demo sensors fall back to the READY fixture when none is given. The real host needs a
        // sensors scope, so without one a placeholder is shown.
        AuthenticatedRoute.Sensors -> if (isDemo) {
            SensorsVisualRouteHost(
                state = sensorsVisualState ?: SensorsVisualState.READY,
                onBack = { routeState.value = previousRouteState.value },
                onAutonomous = onSensorsAutonomous,
            )
        } else if (sensorsScope == null) {
            RoutePendingScreen("Датчики недоступны") { routeState.value = previousRouteState.value }
        } else {
            RealSensorsRouteHost(
                scope = sensorsScope,
                onPaired = onSensorsPaired,
                onWarning = onSensorsWarning,
                onUnavailable = onSensorsUnavailable,
                onBack = { routeState.value = previousRouteState.value },
                onAutonomous = onSensorsAutonomous,
            )
        }
        // The free warmup fixture wins over the live recording fixture when both are set. Both
        // demo screens leave to Summary rather than to the previous route. Outside demo mode this
        // route only shows a placeholder.
        AuthenticatedRoute.LiveRecording -> when {
            isDemo && freeWarmupVisualState != null -> FreeWarmupVisualScreen(
                visualState = freeWarmupVisualState,
                onBack = { routeState.value = AuthenticatedRoute.Summary },
            )
            isDemo && liveRecordingVisualState != null -> LiveRecordingVisualRouteHost(
                visualState = liveRecordingVisualState,
                onSummary = { routeState.value = AuthenticatedRoute.Summary },
            )
            else -> RoutePendingScreen("Запись подхода") {
                routeState.value = previousRouteState.value
            }
        }
        AuthenticatedRoute.Access -> AccessScreen(onBack = { routeState.value = previousRouteState.value })
        is AuthenticatedRoute.GoalSelection -> GoalRouteHost(
            store = goalStore,
            scope = screen.scope,
            preselectedGoal = screen.preselectedGoal,
            onReturn = { routeState.value = previousRouteState.value },
            onCompleted = {
                onGoalCompleted(screen)
                routeState.value = previousRouteState.value
            },
        )
        // The goal title is derived from the home state and the profile scope. The profile scope
        // may be null here and is passed through as is.
        AuthenticatedRoute.PersonalData -> ProfileRouteHost(
            store = profileStore,
            scope = profileScope,
            userDisplayName = userDisplayName,
            goalTitle = programGoalTitle(homeState, profileScope),
            isDemo = isDemo,
            accountActions = accountActions,
            onOpenStats = onOpenStats,
            onBack = { routeState.value = previousRouteState.value },
        )
        is AuthenticatedRoute.WorkoutDetail -> WorkoutDetailRouteHost(
            store = historyStore,
            scope = workoutDetailScope,
            workoutId = screen.workoutId.toString(),
            homeState = homeState,
            onRetry = onSummaryRetry,
            onBack = { routeState.value = previousRouteState.value },
        )
        is AuthenticatedRoute.Pending -> RoutePendingScreen(screen.title) {
            // Pending routes show their own title and offer only a way back.
            routeState.value = previousRouteState.value
        }
    }
}
