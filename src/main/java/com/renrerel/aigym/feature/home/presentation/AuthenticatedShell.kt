/*
 * Builds the signed-in app shell: it keeps the current route and its back targets in remembered
 * state, starts store loads keyed on the resolved scopes, and draws the frame with the screen for
 * the route, an optional settings overlay, a sliding cover layer and the tab bar.
 * AuthenticatedShell derives display values from the measurement, sensor, weekly-strength and
 * equipment state and provides three composition locals. It passes routeState, previousRouteState
 * and trainingReturnRouteState down to AuthenticatedShellFrame and RouteContent. Those write the
 * states directly or through handleRouteChange, and restoreRoute rewinds them on system back.
 * Settings choices are first parked in deferred states, and a LaunchedEffect applies them once no
 * settings screen is open. Private extensions turn home and equipment data into titles and texts,
 * and small composables draw the tab bar, the icons, the overflow menu and the placeholder screen.
 */
package com.renrerel.aigym.feature.home.presentation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.ble.BoundSide
import com.renrerel.aigym.core.capture.CaptureRecoveryFeature
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.design.BackChevron
import com.renrerel.aigym.core.design.LocalPrimaryTabBarChrome
import com.renrerel.aigym.core.design.PrimaryTabBarChrome
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.core.observability.ClientObservability
import com.renrerel.aigym.feature.calendar.CalendarPresentation
import com.renrerel.aigym.feature.calendar.CalendarStore
import com.renrerel.aigym.feature.calendar.WorkoutCalendarRead
import com.renrerel.aigym.feature.calendar.ui.CalendarRouteHost
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationCaptureStore
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationRead
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationState
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStore
import com.renrerel.aigym.feature.directcalibration.ui.DirectCalibrationRouteHost
import com.renrerel.aigym.feature.freeset.EquipmentResolveRead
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
import com.renrerel.aigym.feature.home.HomeStore
import com.renrerel.aigym.feature.home.WeeklyStrengthSource
import com.renrerel.aigym.feature.home.WeeklyStrengthStore
import com.renrerel.aigym.feature.home.model.SoloVbtDashboardRead
import com.renrerel.aigym.feature.home.ui.CalibrationGateProjection
import com.renrerel.aigym.feature.home.ui.HomeGoal
import com.renrerel.aigym.feature.home.ui.HomeScreen
import com.renrerel.aigym.feature.home.ui.HomeUiState
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationCaptureStore
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationStore
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationRouteHost
import com.renrerel.aigym.feature.measurement.DemoMeasurementRecordingController
import com.renrerel.aigym.feature.measurement.MeasurementRoute
import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementState
import com.renrerel.aigym.feature.measurement.MeasurementStore
import com.renrerel.aigym.feature.measurement.ui.DemoMeasurementRouteHost
import com.renrerel.aigym.feature.measurement.ui.LocalWorkoutBenchStrength
import com.renrerel.aigym.feature.measurement.ui.RealMeasurementRouteHost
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
import com.renrerel.aigym.feature.program.ui.ProgramExecutionVisualState
import com.renrerel.aigym.feature.program.ui.ProgramMessageScreen
import com.renrerel.aigym.feature.program.ui.ProgramRouteHost
import com.renrerel.aigym.feature.program.ui.ProgramRoutePresentationHolder
import com.renrerel.aigym.feature.programcreation.ProgramCreationScope
import com.renrerel.aigym.feature.programcreation.ProgramCreationStore
import com.renrerel.aigym.feature.programcreation.ui.ProgramCreationRouteHost
import com.renrerel.aigym.feature.progress.ProgressStore
import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.progress.ui.HistoryProgressRouteHost
import com.renrerel.aigym.feature.progress.ui.RepMaxVisualState
import com.renrerel.aigym.feature.recording.AndroidTrainingFeedbackService
import com.renrerel.aigym.feature.recording.LocalTrainingFeedback
import com.renrerel.aigym.feature.recording.TrainingFeedbackEnvironment
import com.renrerel.aigym.feature.recording.ui.LiveRecordingVisualRouteHost
import com.renrerel.aigym.feature.recording.ui.LiveRecordingVisualState
import com.renrerel.aigym.feature.sensors.RealSensorsFeature
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.feature.sensors.ui.RealSensorsRouteHost
import com.renrerel.aigym.feature.sensors.ui.SensorsVisualRouteHost
import com.renrerel.aigym.feature.sensors.ui.SensorsVisualState
import com.renrerel.aigym.feature.settings.data.AccountActions
import com.renrerel.aigym.feature.settings.data.SignalPreferences
import com.renrerel.aigym.feature.settings.data.SignalPreferencesStore
import com.renrerel.aigym.feature.settings.equipment.EquipmentProfileRead
import com.renrerel.aigym.feature.settings.equipment.EquipmentStore
import com.renrerel.aigym.feature.settings.profile.ProfileStore
import com.renrerel.aigym.feature.settings.profile.ui.ProfileRouteHost
import com.renrerel.aigym.feature.settings.ui.AccessScreen
import com.renrerel.aigym.feature.settings.ui.SettingsDestination
import com.renrerel.aigym.feature.settings.ui.SettingsRouteHost
import com.renrerel.aigym.feature.settings.ui.SettingsScreen
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationScope
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationsController
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Shown when the equipment setup can't be used yet; the message follows the equipment state.
@Composable
private fun EquipmentUnavailableRoute(
    state: EquipmentStore.State,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    // While this screen is composed, system back runs onBack. Every caller in this file points
    // onBack at the previous route.
    BackHandler(onBack = onBack)
    // The when covers every equipment state listed here, so a new state fails to compile until it
    // gets a message. Idle, Loading and Saving share the "checking" text. Ready gets the
    // missing-plates text, which in the free-set caller matches a profile whose plate list gives
    // no minimum denomination.
    val message = when (state) {
        EquipmentStore.State.Idle,
        EquipmentStore.State.Loading,
        is EquipmentStore.State.Saving,
        -> "Проверяем подтверждённый вес грифа и блины."
        is EquipmentStore.State.Absent -> "Для этого действия нужен подтверждённый вес грифа и блины."
        is EquipmentStore.State.Failed -> "Не удалось получить конфигурацию оборудования."
        is EquipmentStore.State.Ready -> "Конфигурация оборудования не содержит доступных блинов."
    }
    // The action always calls onRetry, whatever the state, including while a load is still
    // running.
    ProgramMessageScreen(
        title = "Оборудование не готово",
        detail = message,
        actionTitle = "Повторить",
        onAction = onRetry,
    )
}

/**
 * Title of the active program goal, taken only from a home summary that belongs
 * to the same account, session generation and demo mode as [profileScope].
 */
private fun AuthenticatedHomeCoordinator.State.programGoalTitle(
    profileScope: ProfileStore.Scope?,
): String? {
    // Without a profile scope no summary can be matched, so no goal title is shown.
    if (profileScope == null) {
        return null
    }
    // The dashboard counts only when the summary's account, session generation and demo flag all
    // equal the profile scope's. A summary still held from another account or an older session
    // therefore never supplies a goal title.
    val dashboard: SoloVbtDashboardRead? = if (
        this is AuthenticatedHomeCoordinator.State.Summary &&
        scope.accountId == profileScope.accountId &&
        scope.sessionGeneration == profileScope.sessionGeneration &&
        scope.isDemo == profileScope.isDemo
    ) {
        // Ready and OfflineCached both carry a dashboard. Loading, error and other home states
        // give null.
        when (val summaryHome = home) {
            is HomeStore.State.Ready -> summaryHome.dashboard
            is HomeStore.State.OfflineCached -> summaryHome.dashboard
            else -> null
        }
    } else {
        null
    }
    // Known goal codes map to Russian titles, for example "HYPERTROPHY" becomes "Гипертрофия". Any
    // other code, a missing program or a missing dashboard gives null, and callers then show no
    // goal.
    return when (dashboard?.program?.goal) {
        "STRENGTH" -> "Сила"
        "HYPERTROPHY" -> "Гипертрофия"
        "STRENGTH_ENDURANCE" -> "Силовая выносливость"
        else -> null
    }
}

/**
 * Cover routes are not drawn in place of the base screen. AuthenticatedShellFrame keeps rendering
 * previousRouteState underneath them and slides the cover over it.
 */
private fun AuthenticatedRoute.isFullScreenCover(): Boolean = when (this) {
    AuthenticatedRoute.PersonalData,
    AuthenticatedRoute.Access,
    is AuthenticatedRoute.GoalSelection,
    is AuthenticatedRoute.WorkoutDetail -> true

    else -> false
}

/**
 * True only when the coordinator holds a Summary whose home state is Ready or OfflineCached and
 * whose dashboard has a program. The calibration hosts receive this as hasActiveProgram unless a
 * visual fixture hides it.
 */
private fun AuthenticatedHomeCoordinator.State.hasActiveProgramForTraining(): Boolean =
    this is AuthenticatedHomeCoordinator.State.Summary && home.hasActiveProgram()

/**
 * startTraining reads this to open legacy calibration when the coordinator's context projection is
 * Calibration and no direct-calibration fixture is active.
 */
private fun AuthenticatedHomeCoordinator.State.hasLegacyCalibrationContext(): Boolean =
    this is AuthenticatedHomeCoordinator.State.Summary &&
        context is AuthenticatedHomeCoordinator.ContextProjection.Calibration

/**
 * Формат страницы «Оборудование»: «Гриф 20 кг · блинов: N видов».
 * Список номиналов для стрипа — [plateDenominations].
 */
private fun EquipmentProfileRead.summaryText(): String =
    "Гриф ${barMassKg.toRuText()} кг · блинов: ${plateDenominations().size} видов"

/**
 * distinct runs on the Double values, so 20 and 20.00 collapse into one entry, and order follows
 * first appearance. For example, plates of 20, 10 and 20.0 kg give [20.0, 10.0], and the summary
 * then counts 2 kinds.
 */
private fun EquipmentProfileRead.plateDenominations(): List<Double> =
    plates.map { it.denominationKg.toDouble() }.distinct()

/** `BigDecimal` → RU-строка без хвостовых нулей (`20.0 → "20"`, `2.50 → "2,5"`). */
private fun BigDecimal.toRuText(): String =
    stripTrailingZeros().toPlainString().replace('.', ',')

/**
 * Composes the whole signed-in area. It derives the selected session, the sensor battery levels,
 * the bench-strength figure and the ready equipment profile from the incoming state. It keeps
 * route, previous route, training return route and measurement origin in remembered states, and
 * runs effects that configure and load stores when their scopes change. Navigation lambdas are
 * built here and handed with those states to AuthenticatedShellFrame, which renders RouteContent
 * for the visible route.
 */
@Composable
internal fun AuthenticatedShell(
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
    resolveEquipmentLayout: suspend (ProgramScope, BigDecimal) -> EquipmentResolveRead?,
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
    existingSensorConnectionState: (SensorsScope) -> StateFlow<SensorsControllerState>?,
    acquireRealSensorsFeature: suspend (SensorsScope) -> RealSensorsFeature?,
    acquireRealCaptureFeature: suspend (SensorsScope) -> RealCaptureFeature?,
    acquireCaptureRecovery: suspend (MeasurementScope) -> CaptureRecoveryFeature?,
    retryMeasurementOutbox: suspend (MeasurementScope) -> Boolean,
    acquireRealRepMaxFeature: suspend (SensorsScope) -> RealRepMaxFeature?,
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
    // Null for every state other than Summary. It is only used to pull the dashboard for the
    // strength fallback below.
    val summary = state as? AuthenticatedHomeCoordinator.State.Summary
    // The session is taken only when the measurement state belongs to the current measurement
    // scope. State left over from another scope gives null, so it can't trigger reloads for the
    // wrong athlete.
    val selectedSession = measurementState
        .takeIf { phase -> phase.scope == measurementScope }
        ?.selectedSession
    // Only a COMPLETED session yields a key, built from id and finish time, for example
    // "42:<finishedAt>". A newly completed session changes the key and refreshes home activity,
    // while sessions in progress give null.
    val completedMeasurementCycle = selectedSession
        ?.takeIf { session -> session.status == "COMPLETED" }
        ?.let { session -> "${session.id}:${session.finishedAt}" }
    // Demo calendar scopes are passed as null, so home activity is loaded only for real accounts.
    val homeActivity = rememberHomeActivity(
        store = homeActivityStore,
        scope = calendarScope?.takeUnless { scope -> scope.isDemo },
        refreshKey = completedMeasurementCycle,
    )
    // Built from the measurement scope's four fields, so the weekly-strength scope changes exactly
    // when the account, athlete, generation or demo flag changes.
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
        // Local copy so the nullable scope smart-casts inside the branches.
        val scope = weeklyStrengthScope
        if (scope == null) {
            // With no scope the store is invalidated instead of loaded. The wearable-notification
            // effect below follows the same pattern.
            weeklyStrengthStore.invalidateForSessionGeneration(generation = -1L)
        } else {
            // configure runs before load for each new scope or session change. Set count and
            // status are keys too, so finishing a set or a session reloads weekly strength.
            weeklyStrengthStore.configure(scope)
            weeklyStrengthStore.load(scope)
        }
    }
    // Null when there is no sensors scope or no connection flow exists for it yet. collectAsState
    // is then skipped and both battery readings stay null.
    val sensorsControllerState = sensorsScope
        ?.let(existingSensorConnectionState)
        ?.collectAsState()
    // Peripherals count only when the controller is Open for the same scope. Any other state, or
    // an Open state for another scope, gives an empty list.
    val sensorsPeripherals = (sensorsControllerState?.value as? SensorsControllerState.Open)
        ?.takeIf { it.scope == sensorsScope }
        ?.peripherals
        ?: emptyList()
    // Takes the first connected peripheral bound to the left side. If several match, list order
    // decides, and with none the battery is null.
    val leftShoeBatteryPercent = sensorsPeripherals
        .firstOrNull { peripheral ->
            peripheral.isConnected && peripheral.assignedSide == BoundSide.LEFT
        }
        ?.batteryPercent
    // Same lookup as the left side, for peripherals bound to the right.
    val rightShoeBatteryPercent = sensorsPeripherals
        .firstOrNull { peripheral ->
            peripheral.isConnected && peripheral.assignedSide == BoundSide.RIGHT
        }
        ?.batteryPercent
    // Mirrors the weekly-strength scope, built from the same four measurement-scope fields.
    val wearableNotificationScope = measurementScope?.let { scope ->
        WearableNotificationScope(scope.accountId, scope.athleteId, scope.generation, scope.isDemo)
    }
    // Reruns only when the scope value changes. A new scope configures the controller, and losing
    // the scope invalidates it.
    LaunchedEffect(wearableNotificationScope) {
        val scope = wearableNotificationScope
        if (scope == null) {
            wearableNotificationsController.invalidateForSessionGeneration(generation = -1L)
        } else {
            wearableNotificationsController.configure(scope)
        }
    }
    // Each fixture is nullable. Together they choose the demo start route below and replace live
    // hosts in RouteContent.
    val sensorsFixture = demoVisualFixtures.sensorsVisualState
    val recordingFixture = demoVisualFixtures.liveRecordingVisualState
    val repMaxFixture = demoVisualFixtures.repMaxVisualState
    val programFixture = demoVisualFixtures.programExecutionVisualState
    val freeWarmupFixture = demoVisualFixtures.freeWarmupVisualState
    // The coordinator clears its scope while it resolves again after a program change; the route
    // keeps the last scope, and the program's execution store with it, until another one comes.
    val routeScopeState = remember { mutableStateOf(programScope) }
    // The execution store is saved together with the scope, so RouteContent never pairs a scope
    // from one resolution with a store from another.
    val routeExecutionStoreState = remember { mutableStateOf(programExecutionStore) }
    // Written during composition. Only a non-null scope overwrites the saved pair, so a null
    // programScope leaves the last scope and store in place.
    if (programScope != null) {
        routeScopeState.value = programScope
        routeExecutionStoreState.value = programExecutionStore
    }
    // routeScope, not programScope, keys the route state and the program presentation holder, so a
    // temporary null from the coordinator does not reset them.
    val routeScope = routeScopeState.value
    // Keyed on demo state, fixtures and the route's program scope. A change in any of them throws
    // away the current route and recomputes the start route, so a non-demo account goes back to
    // Summary.
    val routeState = remember(
        isDemo,
        sensorsFixture,
        recordingFixture,
        programFixture,
        freeWarmupFixture,
        routeScope,
    ) {
        // The start route is checked in order: the recording fixture beats the sensors fixture,
        // then the free-warmup fixture (also LiveRecording), then program and legacy fixtures,
        // which also need programScope. For example, a demo with both sensors and recording
        // fixtures starts on LiveRecording. These branches use the current programScope, not
        // routeScope.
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
    var route by routeState
    // Not keyed, so the back targets survive a reset of route.
    val previousRouteState = remember { mutableStateOf<AuthenticatedRoute>(AuthenticatedRoute.Summary) }
    // Written by handleRouteChange on each real navigation. Back, close and onExit actions across
    // the file restore the route from it.
    var previousRoute by previousRouteState
    // Where Training and ProgramCreation return on back or close. It is only written by
    // handleRouteChange when Training is entered from a route outside training, pending and
    // sensors.
    val trainingReturnRouteState = remember { mutableStateOf<AuthenticatedRoute>(AuthenticatedRoute.Summary) }
    // Reports the visible screen for analytics.
    LaunchedEffect(route, measurementState.route, profileScope) {
        // Only the summary, calendar, profile and measurement sub-screens have names. Every other
        // route gives null and sends nothing.
        val screen = when (route) {
            AuthenticatedRoute.Summary -> "home"
            AuthenticatedRoute.Calendar -> "calendar"
            AuthenticatedRoute.Profile -> "profile"
            // Inside Measurements the reported name follows the store's own sub-route, and the
            // effect reruns when that sub-route changes.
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
        // A name is reported only when a profile scope is known, because the event needs its
        // account id and session generation.
        if (screen != null) {
            val scope = profileScope
            if (scope != null) {
                observability.screen(screen, scope.accountId, scope.sessionGeneration)
            }
        }
    }
    // Set by handleRouteChange when Measurements is entered. continueFromSensors reads it through
    // HomeNavigationPolicy.
    val measurementOriginState = remember { mutableStateOf<AuthenticatedRoute>(AuthenticatedRoute.Summary) }
    var measurementOrigin by measurementOriginState
    // Keyed on calendarScope, so switching calendar scope resets the calendar presentation to its
    // defaults.
    val calendarPresentationState = remember(calendarScope) { mutableStateOf(CalendarPresentation()) }
    // The history-and-progress overlay flag resets when the history scope changes.
    val showsHistoryState = remember(historyScope) { mutableStateOf(false) }
    var showsHistory by showsHistoryState
    // Keyed on profileScope, so an open settings screen closes when the account or session
    // changes.
    val settingsDestinationState = remember(profileScope) { mutableStateOf<SettingsDestination?>(null) }
    var settingsDestination by settingsDestinationState
    // Holds a settings target chosen inside a settings screen until that screen has closed. It is
    // also reset per profile scope.
    val deferredSettingsDestinationState = remember(profileScope) { mutableStateOf<SettingsDestination?>(null) }
    var deferredSettingsDestination by deferredSettingsDestinationState
    // Holds a goal selection requested from settings. It resets when the goal scope changes, so a
    // request for an old scope is dropped.
    val deferredGoalRouteState = remember(goalScope) {
        mutableStateOf<AuthenticatedRoute.GoalSelection?>(null)
    }
    var deferredGoalRoute by deferredGoalRouteState
    // A new holder is created only when routeScope changes, so the program's presentation survives
    // recompositions and temporary null scopes.
    val programPresentationHolder = remember(routeScope) { ProgramRoutePresentationHolder() }
    // Reset to null whenever equipmentScope changes. The equipment effect then sees a mismatch and
    // configures and loads the store for the new scope.
    var configuredEquipmentScope by remember(equipmentScope) { mutableStateOf<EquipmentStore.Scope?>(null) }
    // Counts separate entries into Profile. It stays 0 until the first visit and only grows, which
    // lets the equipment effect start loading from the first profile visit onward.
    var profileVisit by remember { mutableStateOf(0L) }
    // Edge flag for profileVisit: it is set on entering Profile and cleared on any other route, so
    // recompositions while on Profile do not count again.
    var profileWasActive by remember { mutableStateOf(false) }
    val equipmentState by equipmentStore.state.collectAsState()
    val directCalibrationState by directCalibrationStore.state.collectAsState()
    val programState by programStore.state.collectAsState()
    // Jobs launched from RouteContent callbacks run in this scope and are cancelled when the shell
    // leaves composition.
    val programEmptyStateScope = rememberCoroutineScope()
    // Raised by the home start-measurement actions. The demo effect below and the measurement
    // hosts clear it.
    val manualMeasurementEntryState = remember { mutableStateOf(false) }
    var manualMeasurementEntry by manualMeasurementEntryState

    // Demo accounts enter a manual workout once the store has caught up with the scope.
    LaunchedEffect(manualMeasurementEntry, measurementScope) {
        // The effect returns early without a scope, and it acts only on demo scopes with the flag
        // raised.
        val scope = measurementScope ?: return@LaunchedEffect
        if (!manualMeasurementEntry || !scope.isDemo) return@LaunchedEffect
        // Suspends until the store reports this exact scope, so the manual workout is never
        // entered on a store that still holds the previous scope. A scope change restarts the
        // effect and cancels the wait.
        measurementStore.state.first { it.scope == scope }
        measurementStore.enterManualWorkout(scope)
        // Cleared only after entering succeeded. For non-demo scopes the flag stays up and reaches
        // RealMeasurementRouteHost as manualEntry.
        manualMeasurementEntry = false
    }

    // The chrome request is composed only while one of these routes is current. The demo
    // free-warmup case matches the LiveRecording start route chosen for that fixture.
    if (
        route is AuthenticatedRoute.ProgramCreation ||
        route is AuthenticatedRoute.FreeSet ||
        route is AuthenticatedRoute.Warmup ||
        (route == AuthenticatedRoute.LiveRecording && isDemo && freeWarmupFixture != null)
    ) {
        ProgramCompletionChrome(true)
    }
    // Records where Measurements was entered from in measurementOrigin, so continueFromSensors
    // can return there.
    val navigate: (AuthenticatedRoute) -> Unit = { target ->
        handleRouteChange(
            measurementState,
            measurementScope,
            measurementStore,
            routeState,
            measurementOriginState,
            trainingReturnRouteState,
            previousRouteState,
            target,
        )
    }
    // Does nothing until a program scope is resolved.
    val startTraining: () -> Unit = {
        if (programScope != null) {
            // && binds tighter than ||, so this reads: legacy fixture on, or (direct fixture off
            // and context is Calibration). For example, with the direct fixture on and a
            // Calibration context, legacy is false and the direct host opens.
            val legacy = legacyCalibrationVisualFixtureActive ||
                !directCalibrationVisualFixtureActive && state.hasLegacyCalibrationContext()
            navigate(AuthenticatedRoute.Training(programScope, legacy))
        }
    }
    // This bypasses navigate, so leaving Sensors keeps the training return route.
    val continueFromSensors: () -> Unit = {
        val navigation = HomeNavigationPolicy.continueFromSensors(previousRoute, measurementOrigin)
        route = navigation.destination
        previousRoute = navigation.returnRoute
        measurementOrigin = navigation.measurementOrigin
    }
    // A quick set opened from the frame gets an empty training linkage and quickOnly true, which
    // keeps the tab bar visible. It does nothing without a program scope.
    val startFreeSet: () -> Unit = {
        if (programScope != null) {
            navigate(AuthenticatedRoute.FreeSet(programScope, FreeSetTrainingLinkage(), true))
        }
    }
    // The shell handles back only for these routes. On Summary, Calendar, Profile and PersonalData
    // this handler is disabled.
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
    // Training and program creation go back to the route training was entered from, every other
    // route to the previous route.
    BackHandler(enabled = backEnabled) {
        // previousRoute is not rewritten, so a second back on the restored route has no further
        // history. Example: Summary to Measurements sets previous to Summary, and back returns to
        // Summary.
        restoreRoute(routeState, trainingReturnRouteState, previousRouteState)
    }
    // Deferred goal and settings targets are applied once no settings screen is open.
    LaunchedEffect(settingsDestination, deferredSettingsDestination) {
        // While a settings screen is shown, deferred targets wait. Closing it sets
        // settingsDestination to null and reruns this effect.
        if (settingsDestination != null) return@LaunchedEffect
        // A pending goal route is applied before any deferred settings destination, and this run
        // ends there. A deferred settings destination left in place is handled on a later run.
        deferredGoalRoute?.let { goalSelection ->
            deferredGoalRoute = null
            navigate(goalSelection)
            return@LaunchedEffect
        }
        // Privacy, Equipment and SensorPosition reopen as settings screens, and Pending becomes a
        // placeholder route through navigate. Additional and null fall through without clearing
        // anything.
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
    // Leaving Calendar hides the history overlay. Entering Profile from elsewhere increments
    // profileVisit once. Example: Summary to Profile gives 1, then Profile to Calendar to Profile
    // gives 2.
    LaunchedEffect(route) {
        if (route != AuthenticatedRoute.Calendar) {
            showsHistory = false
        }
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
        // previousRoute without shifting history.
        if (goalRoute != null && goalScope != null && goalScope != goalRoute.scope) {
            // Assigned directly rather than through navigate, so previousRoute and the training
            // return route keep their values.
            route = previousRoute
        }
    }
    // Loads equipment once the profile has been visited or while a warmup, free set or training
    // route is open, for the current equipment scope.
    LaunchedEffect(profileVisit, route, equipmentScope) {
        // Grouped as (no profile visit yet and route is none of the three) or no scope. For
        // example, visit 0 on Warmup proceeds, visit 2 on Summary proceeds, and any case without a
        // scope returns.
        if (
            profileVisit <= 0L &&
            route !is AuthenticatedRoute.Warmup &&
            route !is AuthenticatedRoute.FreeSet &&
            route !is AuthenticatedRoute.Training ||
            equipmentScope == null
        ) {
            return@LaunchedEffect
        }
        // The first run for a scope configures, records and loads. Later runs reload only from
        // Idle or Failed, so Loading, Saving and Ready are not restarted.
        if (configuredEquipmentScope != equipmentScope) {
            equipmentStore.configure(equipmentScope)
            // Recorded before loading, so goalExerciseOptions can match this scope as soon as the
            // store reports Ready.
            configuredEquipmentScope = equipmentScope
            equipmentStore.load(equipmentScope)
        } else if (equipmentState is EquipmentStore.State.Idle || equipmentState is EquipmentStore.State.Failed) {
            equipmentStore.load(equipmentScope)
        }
    }
    // The profile is exposed only when the store was configured for this exact scope and reports
    // Ready. A Ready state left from a previous scope yields null.
    val goalExerciseOptions = if (
        equipmentScope != null &&
        configuredEquipmentScope == equipmentScope &&
        equipmentState is EquipmentStore.State.Ready
    ) {
        (equipmentState as EquipmentStore.State.Ready).profile
    } else {
        null
    }
    // programRequiresCreation is true only for a Ready program whose snapshot has no execution.
    // Any other program state gives false.
    val readyProgramState = programState as? ProgramState.Ready
    val programRequiresCreation = readyProgramState?.snapshot?.execution == null &&
        readyProgramState != null
    val currentRoute = route
    val directCalibrationRequired = (
        (currentRoute is AuthenticatedRoute.Training && !currentRoute.legacy) &&
            directCalibrationState is DirectCalibrationState.Setup
        ) || (currentRoute is AuthenticatedRoute.Program && programRequiresCreation)

    // A new feedback service is created only when the Android context changes.
    val context = LocalContext.current
    val trainingFeedbackService = remember(context) {
        AndroidTrainingFeedbackService(context)
    }
    // The returned disposable is run when the service instance changes or the shell leaves
    // composition.
    DisposableEffect(trainingFeedbackService) {
        TrainingFeedbackDisposable(trainingFeedbackService)
    }
    // Signal preferences are configured per account and demo flag. Nothing happens while no
    // profile scope is known.
    LaunchedEffect(profileScope) {
        val scope = profileScope ?: return@LaunchedEffect
        signalPreferencesStore.configure(scope.accountId, scope.isDemo)
    }
    // The lambda reads the preferences each time it is called and falls back to a default
    // SignalPreferences() while none are loaded. Preference changes therefore take effect without
    // rebuilding the environment.
    val trainingFeedbackEnvironment = remember(trainingFeedbackService, signalPreferencesStore) {
        TrainingFeedbackEnvironment(trainingFeedbackService) {
            signalPreferencesStore.preferences.value ?: SignalPreferences()
        }
    }
    // One chrome object is both provided as a composition local and passed to the frame, which
    // hides the quick-set button and tab bar while its hideRequests is non-zero.
    val primaryTabBarChrome = remember { PrimaryTabBarChrome() }
    // Dashboard from a Ready or OfflineCached home in the summary. Other states, or a non-summary
    // coordinator, give null.
    val autoDashboard = summary?.home?.let { (it as? HomeStore.State.Ready)?.dashboard
        ?: (it as? HomeStore.State.OfflineCached)?.dashboard }
    val autoSoloVbtStrengthProgress = autoDashboard?.strengthProgress
    // The weekly value counts only when the store is Ready for the current weekly-strength scope.
    val weeklyRead = weeklyStrengthState
        .let { it as? WeeklyStrengthStore.State.Ready }
        ?.takeIf { it.scope == weeklyStrengthScope }
        ?.value
    // The estimate prefers the weekly current value and falls back to the dashboard's profile
    // e1RM. For example, weekly null and profile 100 kg give 100.0. The delta comes only from the
    // weekly read.
    val workoutStrength = WorkoutBenchStrength(
        estimateKg = (
            weeklyRead?.currentKg
                ?: autoSoloVbtStrengthProgress?.profileEstimate?.e1RmKg
            )?.toDouble(),
        deltaKg = weeklyRead?.deltaKg?.toDouble(),
        sourceLabel = when (weeklyRead?.source) {
            // The label follows the weekly source when one is given.
            WeeklyStrengthSource.REP_MAX_PERSONAL_BEST -> "1ПМ · рекорд жима"
            WeeklyStrengthSource.LOAD_VELOCITY_PROFILE -> "Оценка 1ПМ · жим лёжа"
            // Without a source, a weekly read that has a current value gets the plain 1RM label.
            // Everything else, including no weekly read at all, gets the estimate label.
            null ->
                if (weeklyRead != null && weeklyRead.currentKg != null) "1ПМ · жим лёжа"
                else "Оценка 1ПМ · жим лёжа"
        },
    )
    // The three values are visible to every screen composed below, including cover routes and the
    // history overlay.
    CompositionLocalProvider(
        LocalTrainingFeedback provides trainingFeedbackEnvironment,
        LocalPrimaryTabBarChrome provides primaryTabBarChrome,
        LocalWorkoutBenchStrength provides workoutStrength,
    ) {
        // Opening the program after a legacy start or a program creation also reports the
        // created program.
        val nextProgramRoute: (ProgramScope) -> AuthenticatedRoute = { scope ->
            onProgramCreated(scope)
            AuthenticatedRoute.Program(scope)
        }
        // A configured direct calibration run opens program creation for the same program scope.
        val directCalibrationRoute: (ProgramScope, DirectCalibrationRead) -> AuthenticatedRoute =
            { scope, run -> AuthenticatedRoute.ProgramCreation(onBeginProgramCreation(scope, run)) }
        // The frame decides which route is visible, base or cover, and calls the lambda for each
        // one it draws, so RouteContent can run twice while a cover is open.
        AuthenticatedShellFrame(
            modifier = modifier,
            isDemoUser = isDemo,
            onTabSelected = navigate,
            coordinatorState = state,
            onResolveRetry = onRetry,
            settingsDestinationState = settingsDestinationState,
            calendarHistoryVisibleState = showsHistoryState,
            equipmentProfile = goalExerciseOptions,
            sensorsScope = sensorsScope,
            routeState = routeState,
            equipmentScope = equipmentScope,
            equipmentStore = equipmentStore,
            wearableController = wearableNotificationsController,
            wearableScope = wearableNotificationScope,
            profileScope = profileScope,
            accountEmail = profileEmail,
            accountActions = accountActions,
            onLogout = onLogout,
            historyStore = historyStore,
            historyScope = historyScope,
            coverBaseRouteState = previousRouteState,
            isSoloMode = programScope != null,
            progressStore = progressStore,
            repMaxState = repMaxFixture,
            acquireRealRepMaxFeature = acquireRealRepMaxFeature,
            onQuickSet = startFreeSet,
            chrome = primaryTabBarChrome,
            signalPreferencesStore = signalPreferencesStore,
            accountSettingsDestinationState = deferredSettingsDestinationState,
            goalSelectionRouteState = deferredGoalRouteState,
            goalScope = goalScope,
        ) { visibleRoute ->
            RouteContent(
                currentRoute = visibleRoute,
                isDemo = isDemo,
                demoVisualFixtures = demoVisualFixtures,
                onNavigate = navigate,
                homeState = state,
                measurementScope = measurementScope,
                onSummaryRetry = onRetry,
                weeklyStrengthScope = weeklyStrengthScope,
                coroutineScope = programEmptyStateScope,
                weeklyStrengthStore = weeklyStrengthStore,
                weeklyStrengthState = weeklyStrengthState,
                homeActivity = homeActivity,
                benchStrength = workoutStrength,
                leftBatteryPercent = leftShoeBatteryPercent,
                rightBatteryPercent = rightShoeBatteryPercent,
                settingsDestination = settingsDestinationState,
                calendarStore = calendarStore,
                calendarScope = calendarScope,
                calendarPresentation = calendarPresentationState,
                showsHistory = showsHistoryState,
                legacyCalibrationStore = legacyCalibrationStore,
                legacyCalibrationCaptureStore = legacyCalibrationCaptureStore,
                hideLegacyActiveProgram = legacyCalibrationVisualFixtureActive,
                equipmentProfile = goalExerciseOptions,
                sensorsScope = sensorsScope,
                acquireRealCaptureFeature = acquireRealCaptureFeature,
                routeState = routeState,
                nextProgramRoute = nextProgramRoute,
                directCalibrationStore = directCalibrationStore,
                directCalibrationCaptureStore = directCalibrationCaptureStore,
                hideDirectActiveProgram = directCalibrationVisualFixtureActive,
                directCalibrationRoute = directCalibrationRoute,
                programCreationStore = programCreationStore,
                programExecutionVisualState = programFixture,
                programStore = programStore,
                programExecutionStore = routeExecutionStoreState.value,
                programCompletionStore = programCompletionStore,
                programWeightStore = programWeightStore,
                programHolder = programPresentationHolder,
                onProgramAcknowledged = onProgramAcknowledged,
                onProgramCompletionAcknowledged = onProgramCompletionAcknowledged,
                resolveEquipmentLayout = resolveEquipmentLayout,
                freeSetStore = freeSetStore,
                equipmentStore = equipmentStore,
                equipmentScope = equipmentScope,
                equipmentState = equipmentState,
                warmupLadderStore = warmupLadderStore,
                demoRecordingController = demoMeasurementRecordingController,
                measurementState = measurementState,
                measurementStore = measurementStore,
                observability = observability,
                activateWorkoutSensors = activateWorkoutSensors,
                acquireCaptureRecovery = acquireCaptureRecovery,
                retryMeasurementOutbox = retryMeasurementOutbox,
                wearableNotificationsController = wearableNotificationsController,
                wearableNotificationScope = wearableNotificationScope,
                onMeasurementFinished = releaseWorkoutSensors,
                sensorsVisualState = sensorsFixture,
                acquireRealSensorsFeature = acquireRealSensorsFeature,
                enterSensorsManagement = enterSensorsManagement,
                leaveSensorsManagement = leaveSensorsManagement,
                onSensorsContinue = continueFromSensors,
                freeWarmupVisualState = freeWarmupFixture,
                liveRecordingVisualState = recordingFixture,
                goalStore = goalStore,
                onGoalCompleted = onGoalRestarted,
                profileStore = profileStore,
                profileScope = profileScope,
                profileEmail = profileEmail,
                accountActions = accountActions,
                onLogout = onLogout,
                historyStore = historyStore,
                workoutDetailScope = historyScope,
                measurementNeedsSync = manualMeasurementEntryState,
                returnRouteState = trainingReturnRouteState,
                previousRouteState = previousRouteState,
                onStartTraining = startTraining,
            )
        }
    }
}

// Navigates to [destination], remembering where to return from measurements and training.
internal fun handleRouteChange(
    measurementState: MeasurementState,
    activeMeasurementScope: MeasurementScope?,
    measurementStore: MeasurementStore,
    route: MutableState<AuthenticatedRoute>,
    lastNonTrainingRoute: MutableState<AuthenticatedRoute>,
    trainingReturnRoute: MutableState<AuthenticatedRoute>,
    previousRoute: MutableState<AuthenticatedRoute>,
    destination: AuthenticatedRoute,
) {
    // Navigating to the current route is ignored, so previousRoute is not overwritten with the
    // route itself, which would lose the back target.
    if (destination == route.value) {
        return
    }
    // Entering Measurements saves the current route as the measurement origin for
    // continueFromSensors.
    if (destination == AuthenticatedRoute.Measurements) {
        lastNonTrainingRoute.value = route.value
        // HomeNavigationPolicy decides from the route being left and the selected session's status
        // whether Measurements should open on its list.
        val showParkingList = HomeNavigationPolicy.shouldShowMeasurementListOnHomeEntry(
            route.value,
            measurementState.selectedSession?.status,
        )
        // The list is shown only when a measurement scope is resolved.
        if (showParkingList && activeMeasurementScope != null) {
            measurementStore.showList(activeMeasurementScope)
        }
    }
    // Only routes outside training, pending and sensors are kept as the training return target.
    if (
        destination is AuthenticatedRoute.Training &&
        route.value !is AuthenticatedRoute.Training &&
        route.value !is AuthenticatedRoute.Pending &&
        route.value != AuthenticatedRoute.Sensors
    ) {
        // Example: Summary to Training saves Summary. Training to Sensors and back to Training
        // keeps Summary, because the second entry comes from Sensors.
        trainingReturnRoute.value = route.value
    }
    // Runs for every real change, including entries into Training, so previousRoute is always the
    // route just left.
    previousRoute.value = route.value
    route.value = destination
}

// Goes back: training and program creation return to the training return route, others to the previous route.
internal fun restoreRoute(
    route: MutableState<AuthenticatedRoute>,
    trainingReturnRoute: MutableState<AuthenticatedRoute>,
    previousRoute: MutableState<AuthenticatedRoute>,
) {
    // Back from Training or ProgramCreation goes to the training return route, skipping Sensors or
    // Pending visited in between. Other routes use previousRoute. Neither back target is changed.
    route.value =
        if (route.value is AuthenticatedRoute.Training || route.value is AuthenticatedRoute.ProgramCreation) {
            trainingReturnRoute.value
        } else {
            previousRoute.value
        }
}

/**
 * Lays out the visible screen, the settings overlay, the quick-set button, the tab bar, the
 * sliding cover and the history overlay. When the route is a cover, the base area keeps drawing
 * coverBaseRouteState. Settings callbacks close the overlay and hand their target to the deferred
 * states that AuthenticatedShell applies.
 */
@Composable
private fun AuthenticatedShellFrame(
    modifier: Modifier,
    isDemoUser: Boolean,
    onTabSelected: (AuthenticatedRoute) -> Unit,
    coordinatorState: AuthenticatedHomeCoordinator.State,
    onResolveRetry: () -> Unit,
    settingsDestinationState: MutableState<SettingsDestination?>,
    calendarHistoryVisibleState: MutableState<Boolean>,
    equipmentProfile: EquipmentProfileRead?,
    sensorsScope: SensorsScope?,
    routeState: MutableState<AuthenticatedRoute>,
    equipmentScope: EquipmentStore.Scope?,
    equipmentStore: EquipmentStore,
    wearableController: WearableNotificationsController,
    wearableScope: WearableNotificationScope?,
    profileScope: ProfileStore.Scope?,
    accountEmail: String?,
    accountActions: AccountActions,
    onLogout: (Long) -> Unit,
    historyStore: HistoryStore,
    historyScope: HistoryStore.Scope?,
    coverBaseRouteState: MutableState<AuthenticatedRoute>,
    isSoloMode: Boolean,
    progressStore: ProgressStore,
    repMaxState: RepMaxVisualState?,
    acquireRealRepMaxFeature: suspend (SensorsScope) -> RealRepMaxFeature?,
    onQuickSet: () -> Unit,
    chrome: PrimaryTabBarChrome,
    signalPreferencesStore: SignalPreferencesStore,
    accountSettingsDestinationState: MutableState<SettingsDestination?>,
    goalSelectionRouteState: MutableState<AuthenticatedRoute.GoalSelection?>,
    goalScope: GoalStore.Scope?,
    routeContent: @Composable (AuthenticatedRoute) -> Unit,
) {
    // Full-screen cover routes are drawn over the route that was shown underneath them.
    val coverRoute = routeState.value.takeIf { it.isFullScreenCover() }
    // Example: Profile to PersonalData sets previous to Profile, so Profile stays underneath while
    // PersonalData slides over it.
    val visibleRoute = if (coverRoute != null) {
        coverBaseRouteState.value
    } else {
        routeState.value
    }
    // Keeps the last cover route so it stays rendered while the exit animation runs.
    val lastCoverRoute = remember { mutableStateOf<AuthenticatedRoute?>(null) }
    // Only a non-null cover is stored. After the cover closes, the old value stays for the exit
    // animation.
    if (coverRoute != null && lastCoverRoute.value != coverRoute) {
        lastCoverRoute.value = coverRoute
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // isSoloMode is true whenever a program scope is resolved, and it selects the dark
        // background.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    if (isSoloMode) {
                        Color(0xFF0A0A0B)
                    } else {
                        Color.White
                    },
                ),

            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives the content all height left after the quick-set button and tab bar.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The base route is drawn first, so the settings screen below sits on top of it in
                // the same area.
                routeContent(visibleRoute)
                if (settingsDestinationState.value != null) {
                    // Re-reads the state that was just checked as non-null, so the value has a
                    // non-null type.
                    val settingsDestination = checkNotNull(settingsDestinationState.value)
                    // Settings are told whether they were opened over a training-related screen.
                    val trainingContext =
                        visibleRoute is AuthenticatedRoute.Program ||
                            visibleRoute is AuthenticatedRoute.Training ||
                            visibleRoute is AuthenticatedRoute.ProgramCreation ||
                            visibleRoute is AuthenticatedRoute.FreeSet ||
                            visibleRoute is AuthenticatedRoute.Warmup ||
                            visibleRoute == AuthenticatedRoute.LiveRecording
                    // Demo accounts get a fixed test-mode header.
                    val eyebrow = if (isDemoUser) {
                        "ТЕСТОВЫЙ РЕЖИМ"
                    } else {
                        "АККАУНТ"
                    }
                    // Demo accounts get a fixed account label. Otherwise the email is shown, and a
                    // null or blank email shows the loading text instead.
                    val signedInAs =
                        if (isDemoUser) {
                            "Демонстрационный аккаунт"
                        } else {
                            accountEmail?.takeIf { it.isNotBlank() } ?: "Загружаем адрес…"
                        }
                    // Arguments are positional. Each navigation callback first closes this overlay
                    // and then parks its target in a deferred state, which the shell's effect
                    // applies once settingsDestination is null.
                    SettingsRouteHost(
                        settingsDestination,
                        trainingContext,
                        signalPreferencesStore,
                        wearableController,
                        wearableScope,
                        accountActions,
                        profileScope,
                        eyebrow,
                        signedInAs,
                        coordinatorState.programGoalTitle(profileScope),
                        equipmentStore,
                        equipmentScope,
                        coordinatorState,
                        equipmentProfile?.summaryText(),
                        equipmentProfile?.plateDenominations().orEmpty(),
                        onResolveRetry,
                        onLogout,
                        {
                            // Plain close, with no follow-up target.
                            settingsDestinationState.value = null
                        },
                        {
                            // Reopened as Privacy by the deferred-settings effect after this
                            // screen is gone.
                            settingsDestinationState.value = null
                            accountSettingsDestinationState.value = SettingsDestination.Privacy
                        },
                        {
                            settingsDestinationState.value = null
                            // Reopened as Equipment the same way.
                            accountSettingsDestinationState.value = SettingsDestination.Equipment
                        },
                        {
                            settingsDestinationState.value = null
                            // Reopened as SensorPosition the same way.
                            accountSettingsDestinationState.value = SettingsDestination.SensorPosition
                        },
                        {
                            // Without a goal scope, the deferred goal route is set to null and
                            // nothing opens.
                            settingsDestinationState.value = null
                            // Goal selection opens as a deferred route for the goal scope, not
                            // through a SettingsDestination.
                            goalSelectionRouteState.value =
                                goalScope?.let { AuthenticatedRoute.GoalSelection(it, null) }
                        },
                        { title: String ->
                            settingsDestinationState.value = null
                            // The deferred effect turns this into a Pending placeholder route with
                            // the given title.
                            accountSettingsDestinationState.value = SettingsDestination.Pending(title)
                        },
                    )
                }
            }

            // The quick-set button is shown only in solo mode, and it sits between the content
            // area and the tab bar. A screen that hides the tab bar takes its place as well.
            if (isSoloMode && chrome.hideRequests == 0) {
                // A tap calls onQuickSet, which opens a quick free set only when a program scope
                // exists.
                Box(
                    modifier = with(this@Box) { Modifier.align(Alignment.BottomCenter) }
                        .fillMaxWidth()
                        .padding(start = 22.dp, top = 8.dp, end = 22.dp)
                        .height(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFF111114))
                        .clickable { onQuickSet() },
                    contentAlignment = Alignment.Center,
                ) {

                    Text(

                        text = "Быстрый подход",
                        color = Color(0xFFF4F3F1),
                        style =
                            aiGymTypography.bodyMedium.copy(
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                            ),
                    )
                }
            }

            // The tab bar is hidden on covers, pending placeholders, live recording, warmup and
            // linked free sets, and while any hide request is active. Example: a quick free set
            // (quickOnly true) keeps the bar, but one opened from a program hides it.
            if (visibleRoute !is AuthenticatedRoute.Pending &&
                visibleRoute !is AuthenticatedRoute.WorkoutDetail &&
                visibleRoute != AuthenticatedRoute.PersonalData &&
                visibleRoute != AuthenticatedRoute.Access &&
                visibleRoute !is AuthenticatedRoute.GoalSelection &&
                visibleRoute != AuthenticatedRoute.LiveRecording &&
                visibleRoute !is AuthenticatedRoute.Warmup &&
                (visibleRoute !is AuthenticatedRoute.FreeSet || visibleRoute.quickOnly) &&
                chrome.hideRequests == 0
            ) {
                // Gets the visible route, so the base tab stays highlighted under a cover.
                SoloTabBar(visibleRoute, onTabSelected)
            }
        }

        // The cover slides up from a full-height offset in 350 ms and slides back down in 300 ms,
        // both with FastOutSlowInEasing.
        AnimatedVisibility(
            visible = coverRoute != null,
            enter =
                slideInVertically(
                    animationSpec = tween(durationMillis = 350, easing = FastOutSlowInEasing),
                    initialOffsetY = { height -> height },
                ),
            exit =
                slideOutVertically(
                    animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
                    targetOffsetY = { height -> height },
                ),
        ) {
            // Reads lastCoverRoute because coverRoute is already null during the exit animation,
            // and the leaving cover must still be drawn.
            lastCoverRoute.value?.let { stableRoute ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    routeContent(stableRoute)
                }
            }
        }
        // Drawn last, so it sits above the cover layer. The check uses routeState, which equals
        // visibleRoute here because Calendar is not a cover.
        if (routeState.value == AuthenticatedRoute.Calendar && calendarHistoryVisibleState.value) {
            // Its close callback only lowers the flag, and the route stays Calendar.
            HistoryProgressRouteHost(
                progressStore,
                historyStore,
                historyScope,
                coordinatorState,
                onResolveRetry,
                { calendarHistoryVisibleState.value = false },
                isDemoUser,
                repMaxState,
                sensorsScope,
                acquireRealRepMaxFeature,
            )
        }
    }
}

/** Chooses and builds the screen for the current authenticated route. */
@Composable
private fun RouteContent(
    currentRoute: AuthenticatedRoute,
    isDemo: Boolean,
    demoVisualFixtures: DemoVisualFixtures,
    onNavigate: (AuthenticatedRoute) -> Unit,
    homeState: AuthenticatedHomeCoordinator.State,
    measurementScope: MeasurementScope?,
    onSummaryRetry: () -> Unit,
    weeklyStrengthScope: WeeklyStrengthStore.Scope?,
    coroutineScope: CoroutineScope,
    weeklyStrengthStore: WeeklyStrengthStore,
    weeklyStrengthState: WeeklyStrengthStore.State,
    homeActivity: WorkoutCalendarRead?,
    benchStrength: WorkoutBenchStrength,
    leftBatteryPercent: Int?,
    rightBatteryPercent: Int?,
    settingsDestination: MutableState<SettingsDestination?>,
    calendarStore: CalendarStore,
    calendarScope: CalendarStore.Scope?,
    calendarPresentation: MutableState<CalendarPresentation>,
    showsHistory: MutableState<Boolean>,
    legacyCalibrationStore: LegacyCalibrationStore,
    legacyCalibrationCaptureStore: LegacyCalibrationCaptureStore?,
    hideLegacyActiveProgram: Boolean,
    equipmentProfile: EquipmentProfileRead?,
    sensorsScope: SensorsScope?,
    acquireRealCaptureFeature: suspend (SensorsScope) -> RealCaptureFeature?,
    routeState: MutableState<AuthenticatedRoute>,
    nextProgramRoute: (ProgramScope) -> AuthenticatedRoute,
    directCalibrationStore: DirectCalibrationStore,
    directCalibrationCaptureStore: DirectCalibrationCaptureStore?,
    hideDirectActiveProgram: Boolean,
    directCalibrationRoute: (ProgramScope, DirectCalibrationRead) -> AuthenticatedRoute,
    programCreationStore: ProgramCreationStore,
    programExecutionVisualState: ProgramExecutionVisualState?,
    programStore: ProgramStore,
    programExecutionStore: ProgramExecutionStore?,
    programCompletionStore: ProgramCompletionStore,
    programWeightStore: ProgramWeightStore,
    programHolder: ProgramRoutePresentationHolder,
    onProgramAcknowledged: (ProgramAcknowledgement) -> Unit,
    onProgramCompletionAcknowledged: (ProgramCompletionEvent) -> Unit,
    resolveEquipmentLayout: suspend (ProgramScope, BigDecimal) -> EquipmentResolveRead?,
    freeSetStore: FreeSetStore?,
    equipmentStore: EquipmentStore,
    equipmentScope: EquipmentStore.Scope?,
    equipmentState: EquipmentStore.State,
    warmupLadderStore: WarmupLadderStore?,
    demoRecordingController: DemoMeasurementRecordingController?,
    measurementState: MeasurementState,
    measurementStore: MeasurementStore,
    observability: ClientObservability,
    activateWorkoutSensors: (SensorsScope) -> Unit,
    acquireCaptureRecovery: suspend (MeasurementScope) -> CaptureRecoveryFeature?,
    retryMeasurementOutbox: suspend (MeasurementScope) -> Boolean,
    wearableNotificationsController: WearableNotificationsController,
    wearableNotificationScope: WearableNotificationScope?,
    onMeasurementFinished: (SensorsScope) -> Unit,
    sensorsVisualState: SensorsVisualState?,
    acquireRealSensorsFeature: suspend (SensorsScope) -> RealSensorsFeature?,
    enterSensorsManagement: (SensorsScope) -> Unit,
    leaveSensorsManagement: (SensorsScope) -> Unit,
    onSensorsContinue: () -> Unit,
    freeWarmupVisualState: FreeWarmupVisualState?,
    liveRecordingVisualState: LiveRecordingVisualState?,
    goalStore: GoalStore,
    onGoalCompleted: (GoalStore.Scope) -> Unit,
    profileStore: ProfileStore,
    profileScope: ProfileStore.Scope?,
    profileEmail: String?,
    accountActions: AccountActions,
    onLogout: (Long) -> Unit,
    historyStore: HistoryStore,
    workoutDetailScope: HistoryStore.Scope?,
    measurementNeedsSync: MutableState<Boolean>,
    returnRouteState: MutableState<AuthenticatedRoute>,
    previousRouteState: MutableState<AuthenticatedRoute>,
    onStartTraining: () -> Unit,
) {
    // The workout lease wakes the pair of an installed capture feature (a new one starts without
    // it), so the training routes take it once their feature is acquired.
    val acquireWorkoutCaptureFeature: suspend (SensorsScope) -> RealCaptureFeature? = { scope ->
        acquireRealCaptureFeature(scope)?.also { activateWorkoutSensors(scope) }
    }
    // Each route branch builds its host. Back and close actions mostly assign routeState directly
    // from previousRouteState or returnRouteState, without going through handleRouteChange.
    when (val screen = currentRoute) {
        AuthenticatedRoute.Summary -> {
            // In demo mode with a home fixture, a static screen is shown. Retry and goal actions
            // do nothing there, and starting a measurement goes to Measurements with the sync
            // flag set.
            if (isDemo && demoVisualFixtures.homeVisualState != null) {
                // The fixture home uses the same start-measurement path as the live summary.
                HomeScreen(
                    state = demoVisualFixtures.homeVisualState,
                    onRetry = {},
                    onStartMeasurement = {
                        measurementNeedsSync.value = true
                        onNavigate(AuthenticatedRoute.Measurements)
                    },
                    onGoalAction = {},
                )
            } else {
                // The retry reloads the summary first, then asks for weekly strength only when a
                // scope exists and it is not a demo scope. The retry flag uses the same scope
                // rules, so demo or missing scopes never offer the weekly strength retry.
                SummaryRoute(
                    state = homeState,
                    hasResolvedMeasurementScope = measurementScope != null,
                    onRetry = {
                        onSummaryRetry()
                        if (weeklyStrengthScope != null && !weeklyStrengthScope.isDemo) {
                            // Runs on the shell's coroutine scope, after the synchronous summary
                            // retry has been requested.
                            coroutineScope.launch { loadWeeklyStrength(weeklyStrengthStore, weeklyStrengthScope) }
                        }
                    },
                    onNavigate = onNavigate,
                    onStartMeasurement = {
                        measurementNeedsSync.value = true
                        onNavigate(AuthenticatedRoute.Measurements)
                    },
                    activity = homeActivity,
                    strength = benchStrength,
                    strengthRetryAvailable = weeklyStrengthScope != null && !weeklyStrengthScope.isDemo &&
                        weeklyStrengthState is WeeklyStrengthStore.State.Unavailable,
                    leftBatteryPercent = leftBatteryPercent,
                    rightBatteryPercent = rightBatteryPercent,
                    onStartTraining = onStartTraining,
                )
            }
        }
        // Privacy, additional settings and equipment only set settingsDestination and leave the
        // route unchanged. Personal data, access and sensors navigate to their own routes.
        AuthenticatedRoute.Profile -> {
            // Only personal data, access and sensors go through onNavigate and so update
            // previousRoute.
            SettingsScreen(
                onOpenPersonalData = { onNavigate(AuthenticatedRoute.PersonalData) },
                onOpenAccess = { onNavigate(AuthenticatedRoute.Access) },
                onOpenPrivacy = { settingsDestination.value = SettingsDestination.Privacy },
                onOpenTraining = { settingsDestination.value = SettingsDestination.Additional },
                onOpenSensors = { onNavigate(AuthenticatedRoute.Sensors) },
                onOpenEquipment = { settingsDestination.value = SettingsDestination.Equipment },
            )
        }
        AuthenticatedRoute.Calendar -> {
            // The presentation is read here and handed to the host. Changes are written back
            // through onPresentationChange, and opening progress only raises showsHistory
            // instead of changing the route.
            val presentation = calendarPresentation.value
            // onOpenWorkout goes through navigate, so WorkoutDetail opens as a cover over
            // Calendar, with Calendar as its back target.
            CalendarRouteHost(
                store = calendarStore,
                resolvedScope = calendarScope,
                coordinatorState = homeState,
                presentation = presentation,
                onPresentationChange = { calendarPresentation.value = it },
                onResolveRetry = onSummaryRetry,
                onOpenProfile = { onNavigate(AuthenticatedRoute.Profile) },
                onOpenWorkout = { onNavigate(AuthenticatedRoute.WorkoutDetail(it)) },
                onOpenProgress = { showsHistory.value = true },
            )
        }
        is AuthenticatedRoute.Training -> key(screen.legacy) {
            // The key on screen.legacy makes switching between the legacy and direct hosts for the
            // same scope drop the remembered composition state of the host being left, instead of
            // reusing it.
            // Calibration holds the workout lease while its route is open, so the bound pair wakes
            // for its steps as it does for a measurement.
            LaunchedEffect(sensorsScope) { sensorsScope?.let(activateWorkoutSensors) }
            // The legacy flag comes from the route itself. onNoLegacyCalibration rewrites it to
            // false for the same scope, and through key(screen.legacy) the direct host is then
            // composed fresh.
            if (screen.legacy) {
                // The active-program hint is suppressed when hideLegacyActiveProgram is set.
                // Opening or creating a program stores the current return route as the previous
                // route, so that program screen's back action comes back here. The plate step is
                // built from a string, so it is exactly 2.5.
                LegacyCalibrationRouteHost(
                    store = legacyCalibrationStore,
                    captureStore = legacyCalibrationCaptureStore,
                    scope = screen.scope,
                    hasActiveProgram = !hideLegacyActiveProgram && homeState.hasActiveProgramForTraining(),
                    plateStepKg = BigDecimal("2.5"),
                    equipmentProfile = equipmentProfile,
                    sensorsScope = sensorsScope,
                    acquireRealCaptureFeature = acquireWorkoutCaptureFeature,
                    onSensors = { onNavigate(AuthenticatedRoute.Sensors) },
                    onOpenProgram = {
                        previousRouteState.value = returnRouteState.value
                        routeState.value = AuthenticatedRoute.Program(screen.scope)
                    },
                    onProgramStarted = {
                        previousRouteState.value = returnRouteState.value
                        routeState.value = nextProgramRoute(screen.scope)
                    },
                    onNoLegacyCalibration = {
                        routeState.value = AuthenticatedRoute.Training(screen.scope, legacy = false)
                    },
                    onClose = {
                        sensorsScope?.let(onMeasurementFinished)
                        routeState.value = returnRouteState.value
                    },
                )
            } else {
                // Configuring a program after calibration opens the route directCalibrationRoute
                // builds from this scope and the calibration run. Opening the program stores the
                // return route first, as in the legacy branch.
                DirectCalibrationRouteHost(
                    store = directCalibrationStore,
                    captureStore = directCalibrationCaptureStore,
                    scope = screen.scope,
                    hasActiveProgram = !hideDirectActiveProgram && homeState.hasActiveProgramForTraining(),
                    onOpenProgram = {
                        previousRouteState.value = returnRouteState.value
                        routeState.value = AuthenticatedRoute.Program(screen.scope)
                    },
                    sensorsScope = sensorsScope,
                    acquireRealCaptureFeature = acquireWorkoutCaptureFeature,
                    onSensors = { onNavigate(AuthenticatedRoute.Sensors) },
                    onConfigureProgram = { read -> routeState.value = directCalibrationRoute(screen.scope, read) },
                    onClose = {
                        sensorsScope?.let(onMeasurementFinished)
                        routeState.value = returnRouteState.value
                    },
                )
            }
        }
        is AuthenticatedRoute.ProgramCreation -> ProgramCreationRouteHost(
            store = programCreationStore,
            scope = screen.scope,
            onCreated = {
                previousRouteState.value = returnRouteState.value
                routeState.value = nextProgramRoute(screen.scope.programScope)
            },
            onLater = { routeState.value = returnRouteState.value },
        )
        is AuthenticatedRoute.Program -> {
            // The program holds the workout lease while its route is open, for its sets.
            LaunchedEffect(sensorsScope) { sensorsScope?.let(activateWorkoutSensors) }
            // Close clears the presentation, releases sensors and restores previousRoute. After a
            // calibration start, previousRoute was set to the training return route. Example:
            // Summary to legacy Training to program started, then close returns to Summary.
            ProgramRouteHost(
                store = programStore,
                executionStore = programExecutionStore,
                completionStore = programCompletionStore,
                weightStore = programWeightStore,
                scope = screen.scope,
                sensorsScope = sensorsScope,
                acquireRealCaptureFeature = acquireWorkoutCaptureFeature,
                visualState = if (isDemo) programExecutionVisualState else null,
                presentation = programHolder,
                onClose = {
                    programHolder.clearForClose()
                    sensorsScope?.let(onMeasurementFinished)
                    routeState.value = previousRouteState.value
                },
                onSensors = { onNavigate(AuthenticatedRoute.Sensors) },
                onOpenFreeSet = { trainingSessionId ->
                    onNavigate(AuthenticatedRoute.FreeSet(screen.scope, FreeSetTrainingLinkage(trainingSessionId), false))
                },
                onOpenWarmup = { execution, prescription ->
                    onNavigate(AuthenticatedRoute.Warmup(screen.scope, execution, prescription))
                },
                onAcknowledged = onProgramAcknowledged,
                onCompletionAcknowledged = onProgramCompletionAcknowledged,
                // Demo has no equipment layout, so it gets no resolver.
                resolveLayout = if (screen.scope.isDemo) {
                    // Demo scopes get no resolver. For real scopes, checkNotNull throws
                    // IllegalStateException when the resolver returns null.
                    null
                } else {
                    { scope, loadKg -> checkNotNull(resolveEquipmentLayout(scope, loadKg)) }
                },
                equipmentProfileRevision = equipmentProfile?.revision,
                onEditPlates = { settingsDestination.value = SettingsDestination.Equipment },
            )
        }
        is AuthenticatedRoute.FreeSet -> {
            // The smallest plate denomination is the weight step. Example: plates 20, 10 and 1.25
            // kg give 1.25. With no profile or an empty plate list it is null, and the equipment
            // screen is shown instead.
            val minPlateKg = equipmentProfile?.plates?.minOfOrNull { it.denominationKg.toDouble() }
            // Demo scopes get a static screen whose state depends on quickOnly. Back restores the
            // previous route.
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
                // Without a free-set store the route shows a placeholder whose back restores the
                // previous route.
                RoutePendingScreen("Быстрый подход") {
                    routeState.value = previousRouteState.value
                }
            } else if (equipmentProfile == null || minPlateKg == null) {
                // If there is no equipment scope, the retry does nothing; the screen stays until
                // the user goes back.
                EquipmentUnavailableRoute(
                    state = equipmentState,
                    onRetry = {
                        equipmentScope?.let { scope ->
                            coroutineScope.launch { reloadEquipmentForScope(equipmentStore, scope) }
                        }
                    },
                    onBack = { routeState.value = previousRouteState.value },
                )
            } else {
                // The set holds the workout lease while its route is open, so the bound pair wakes
                // for it as it does for a measurement.
                LaunchedEffect(sensorsScope) { sensorsScope?.let(activateWorkoutSensors) }
                // The weight range starts at the bar mass and moves in minPlateKg steps. Example:
                // a 20 kg bar and a smallest plate of 1.25 kg give a minimum of 20.0 and a step of
                // 1.25.
                FreeSetRouteHost(
                    store = freeSetStore,
                    scope = screen.scope,
                    linkage = screen.linkage,
                    quickOnly = screen.quickOnly,
                    minWeightKg = equipmentProfile.barMassKg.toDouble(),
                    stepKg = minPlateKg,
                    sensorsScope = sensorsScope,
                    acquire = acquireWorkoutCaptureFeature,
                    onClose = {
                        sensorsScope?.let(onMeasurementFinished)
                        routeState.value = previousRouteState.value
                    },
                )
            }
        }
        is AuthenticatedRoute.Warmup -> {
            // Demo scopes show the full static warmup screen.
            if (screen.scope.isDemo) {
                FreeWarmupVisualScreen(
                    visualState = FreeWarmupVisualState.WARMUP_FULL,
                    onBack = { routeState.value = previousRouteState.value },
                )
            } else if (warmupLadderStore == null) {
                // Without a warmup store the route shows a placeholder.
                RoutePendingScreen("Разминка") { routeState.value = previousRouteState.value }
            } else if (equipmentProfile == null) {
                // The warmup needs only a profile, with no smallest-plate check as the free set
                // has.
                EquipmentUnavailableRoute(
                    state = equipmentState,
                    onRetry = {
                        equipmentScope?.let { scope ->
                            coroutineScope.launch { reloadEquipmentForScope(equipmentStore, scope) }
                        }
                    },
                    onBack = { routeState.value = previousRouteState.value },
                )
            } else {
                // Unlike the free-set close, this close only restores the previous route.
                WarmupRouteHost(
                    store = warmupLadderStore,
                    scope = screen.scope,
                    execution = screen.execution,
                    prescription = screen.prescription,
                    equipment = equipmentProfile,
                    sensorsScope = sensorsScope,
                    acquire = acquireWorkoutCaptureFeature,
                    onClose = { routeState.value = previousRouteState.value },
                )
            }
        }
        // Demo and real hosts close to previousRoute, which navigate set to the route Measurements
        // was entered from.
        AuthenticatedRoute.Measurements -> {
            // Both hosts clear the sync request when they close.
            if (isDemo) {
                // The demo host works with the controller, state, scope and store directly,
                // without the launched callbacks used for real measurements.
                DemoMeasurementRouteHost(
                    controller = demoRecordingController,
                    state = measurementState,
                    scope = measurementScope,
                    store = measurementStore,
                    onSensors = { onNavigate(AuthenticatedRoute.Sensors) },
                    onClose = {
                        measurementNeedsSync.value = false
                        routeState.value = previousRouteState.value
                    },
                )
            } else {
                // Each store action below does nothing while measurementScope is null.
                RealMeasurementRouteHost(
                    observability = observability,
                    state = measurementState,
                    scope = measurementScope,
                    sensorsScope = sensorsScope,
                    acquire = acquireRealCaptureFeature,
                    activateWorkout = activateWorkoutSensors,
                    acquireRecovery = acquireCaptureRecovery,
                    retryOutbox = retryMeasurementOutbox,
                    store = measurementStore,
                    wearableNotifications = wearableNotificationsController,
                    manualEntry = measurementNeedsSync.value,
                    onManualEntryComplete = { measurementNeedsSync.value = false },
                    onLoad = { more ->
                        if (measurementScope != null) {
                            // The flag passed by the host says whether more sessions are
                            // requested.
                            coroutineScope.launch { loadMeasurementSessions(measurementStore, measurementScope, more) }
                        }
                    },
                    onCreate = {
                        if (measurementScope != null) {
                            coroutineScope.launch {
                                // Creation also receives the wearable scope and controller.
                                createMeasurementSession(
                                    measurementStore,
                                    measurementScope,
                                    wearableNotificationScope,
                                    wearableNotificationsController,
                                )
                            }
                        }
                    },
                    onOpen = { id ->
                        if (measurementScope != null) {
                            coroutineScope.launch { openMeasurementSession(measurementStore, measurementScope, id) }
                        }
                    },
                    onContinue = {
                        if (measurementScope != null) {
                            coroutineScope.launch { continueSelectedMeasurementSession(measurementStore, measurementScope) }
                        }
                    },
                    onFinish = {
                        if (measurementScope != null) {
                            coroutineScope.launch {
                                // Finishing may release the sensors through onMeasurementFinished.
                                finishMeasurementSession(
                                    measurementScope,
                                    measurementStore,
                                    observability,
                                    wearableNotificationScope,
                                    wearableNotificationsController,
                                    sensorsScope,
                                    onMeasurementFinished,
                                )
                            }
                        }
                    },
                    onFinishOffline = {
                        if (measurementScope != null && measurementStore.requestOfflineFinish(measurementScope)) {
                            // The action is reported and sensors are released only when the store
                            // accepted the offline finish and returned true.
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
                    onSelectLocal = { id ->
                        if (measurementScope != null) {
                            // Selection, list, session, preparation, result, weight and exercise
                            // calls go to the store synchronously. Only loads, creation, opening,
                            // continuing, finishing and bench reloads are launched as coroutines.
                            measurementStore.selectLocalDraft(measurementScope, id)
                        }
                    },
                    onShowList = {
                        if (measurementScope != null) {
                            measurementStore.showList(measurementScope)
                        }
                    },
                    onShowSession = {
                        if (measurementScope != null) {
                            measurementStore.showSession(measurementScope)
                        }
                    },
                    onPrepare = {
                        if (measurementScope != null) {
                            measurementStore.prepareSet(measurementScope)
                        }
                    },
                    onOpenResult = { id ->
                        if (measurementScope != null) {
                            measurementStore.openResult(measurementScope, id)
                        }
                    },
                    onWeight = { weightKg ->
                        if (measurementScope != null) {
                            measurementStore.setWeightKg(measurementScope, weightKg)
                        }
                    },
                    onExercise = { exercise ->
                        if (measurementScope != null) {
                            measurementStore.setExercise(measurementScope, exercise)
                        }
                    },
                    onLoadBench = { setId ->
                        if (measurementScope != null) {
                            // Re-requests the bench analysis for one set id on the shell scope.
                            coroutineScope.launch { reloadBenchAnalysis(measurementStore, measurementScope, setId) }
                        }
                    },
                    onSensors = { onNavigate(AuthenticatedRoute.Sensors) },
                    onClose = {
                        measurementNeedsSync.value = false
                        routeState.value = previousRouteState.value
                    },
                )
            }
        }
        // Demo scopes show the visual host and default to the READY state when no fixture is set.
        AuthenticatedRoute.Sensors -> if (isDemo) {
            SensorsVisualRouteHost(
                visualState = sensorsVisualState ?: SensorsVisualState.READY,
                onExit = { routeState.value = previousRouteState.value },
                onContinueTraining = onSensorsContinue,
            )
        } else if (sensorsScope == null) {
            // Real accounts without a sensors scope get a placeholder.
            RoutePendingScreen("Датчики недоступны") { routeState.value = previousRouteState.value }
        } else {
            // Management open and close callbacks let the shell's owner react while sensor
            // management is on screen. Continue goes through continueFromSensors.
            RealSensorsRouteHost(
                scope = sensorsScope,
                acquire = acquireRealSensorsFeature,
                onManagementOpen = enterSensorsManagement,
                onManagementClose = leaveSensorsManagement,
                onExit = { routeState.value = previousRouteState.value },
                onContinueTraining = onSensorsContinue,
            )
        }
        // Both demo exits go straight to Summary, not to the previous route.
        AuthenticatedRoute.LiveRecording -> when {
            isDemo && freeWarmupVisualState != null -> FreeWarmupVisualScreen(
                visualState = freeWarmupVisualState,
                onBack = { routeState.value = AuthenticatedRoute.Summary },
            )
            isDemo && liveRecordingVisualState != null -> LiveRecordingVisualRouteHost(
                visualState = liveRecordingVisualState,
                onExit = { routeState.value = AuthenticatedRoute.Summary },
            )
            else -> RoutePendingScreen("Запись подхода") {
                routeState.value = previousRouteState.value
            }
        }
        // Access is a cover, so closing restores the base route drawn under it.
        AuthenticatedRoute.Access -> AccessScreen(onClose = { routeState.value = previousRouteState.value })
        is AuthenticatedRoute.GoalSelection -> GoalRouteHost(
            store = goalStore,
            scope = screen.scope,
            preselectedGoal = screen.preselectedGoal,
            onClose = { routeState.value = previousRouteState.value },
            onCompleted = {
                onGoalCompleted(screen.scope)
                routeState.value = previousRouteState.value
            },
        )
        // The goal title uses the same scope-matching rule as the settings overlay.
        AuthenticatedRoute.PersonalData -> ProfileRouteHost(
            store = profileStore,
            scope = profileScope,
            email = profileEmail,
            currentGoalTitle = homeState.programGoalTitle(profileScope),
            isDemoMode = isDemo,
            accountActions = accountActions,
            onLogout = onLogout,
            onBack = { routeState.value = previousRouteState.value },
        )
        is AuthenticatedRoute.WorkoutDetail -> WorkoutDetailRouteHost(
            store = historyStore,
            resolvedScope = workoutDetailScope,
            workoutId = screen.workoutId.toString(),
            coordinatorState = homeState,
            onResolveRetry = onSummaryRetry,
            onBack = { routeState.value = previousRouteState.value },
        )
        is AuthenticatedRoute.Pending -> RoutePendingScreen(screen.title) {
            // Back from a placeholder restores the previous route.
            routeState.value = previousRouteState.value
        }
    }
}

// Shows the home screen for the coordinator state; the summary adds the overflow menu on top.
@Composable
private fun SummaryRoute(
    state: AuthenticatedHomeCoordinator.State,
    hasResolvedMeasurementScope: Boolean,
    onRetry: () -> Unit,
    onNavigate: (AuthenticatedRoute) -> Unit,
    onStartMeasurement: () -> Unit,
    activity: WorkoutCalendarRead?,
    strength: WorkoutBenchStrength,
    strengthRetryAvailable: Boolean,
    leftBatteryPercent: Int?,
    rightBatteryPercent: Int?,
    onStartTraining: () -> Unit,
) {
    // The when covers every coordinator state. Only Summary carries a dashboard and the overflow
    // menu.
    when (state) {
        // While the athlete resolves, the loading home is shown, and its goal action also starts a
        // measurement.
        AuthenticatedHomeCoordinator.State.ResolvingAthlete ->
            HomeScreen(HomeUiState.Loading, onRetry, onStartMeasurement, { onStartMeasurement() })
        // Back from this placeholder goes to Profile through navigate, so Profile's back target
        // becomes this summary route.
        AuthenticatedHomeCoordinator.State.NoSelfAthlete ->
            RoutePendingScreen(
                title = "Не найден профиль спортсмена",
                onBack = { onNavigate(AuthenticatedRoute.Profile) },
            )
        is AuthenticatedHomeCoordinator.State.DataUnavailable ->
            HomeScreen(
                if (hasResolvedMeasurementScope) {
                    // With a measurement scope the measurement-first home appears without a
                    // dashboard. Without one, an error state shows, and the sensors action is left
                    // out.
                    HomeUiState.MeasurementFirst(
                        activity = activity,
                        leftBatteryPercent = leftBatteryPercent,
                        rightBatteryPercent = rightBatteryPercent,
                        strength = strength,
                        strengthRetryAvailable = strengthRetryAvailable,
                    )
                } else {
                    HomeUiState.Error("Данные пока недоступны")
                },
                onRetry,
                onStartMeasurement,
                { onStartMeasurement() },
                if (hasResolvedMeasurementScope) { { onNavigate(AuthenticatedRoute.Sensors) } } else null,
            )
        is AuthenticatedHomeCoordinator.State.Summary -> {
            // A Box so the overflow button overlays the home screen at the top end.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                HomeScreen(
                    HomeUiState.MeasurementFirst(
                        dashboard = when (val home = state.home) {
                            is HomeStore.State.Ready -> home.dashboard
                            is HomeStore.State.OfflineCached -> home.dashboard
                            else -> null
                        },
                        activity = activity,
                        leftBatteryPercent = leftBatteryPercent,
                        rightBatteryPercent = rightBatteryPercent,
                        strength = strength,
                        strengthRetryAvailable = strengthRetryAvailable,
                    ),
                    onRetry,
                    onStartMeasurement,
                    { onStartMeasurement() },
                    { onNavigate(AuthenticatedRoute.Sensors) },
                    onStartTraining = onStartTraining,
                )
                OverflowButton(onNavigate)
            }
        }
    }
}

private fun HomeStore.State.toUiState(
    context: AuthenticatedHomeCoordinator.ContextProjection,
): HomeUiState =
    when (this) {
        HomeStore.State.Idle,
        HomeStore.State.Loading -> HomeUiState.Loading
        is HomeStore.State.Ready -> dashboard.toContextUiState(context, offline = false)
        is HomeStore.State.OfflineCached -> dashboard.toContextUiState(context, offline = true)
        is HomeStore.State.Unavailable -> HomeUiState.Unavailable
        is HomeStore.State.Error -> HomeUiState.Error()
    }

/**
 * Same dashboard rule as programGoalTitle: Ready and OfflineCached count, and other states never
 * report a program.
 */
private fun HomeStore.State.hasActiveProgram(): Boolean =
    when (this) {
        is HomeStore.State.Ready -> dashboard.program != null
        is HomeStore.State.OfflineCached -> dashboard.program != null
        else -> false
    }

private fun SoloVbtDashboardRead.toContextUiState(
    context: AuthenticatedHomeCoordinator.ContextProjection,
    offline: Boolean,
): HomeUiState =
    when {
        program != null -> {
            if (offline) {
                HomeUiState.OfflineCached(this)
            } else {
                HomeUiState.ActiveProgram(this)
            }
        }

        context == AuthenticatedHomeCoordinator.ContextProjection.GoalSelection ->
            HomeUiState.GoalSelection

        context is AuthenticatedHomeCoordinator.ContextProjection.Calibration -> {
            val gate = CalibrationGateProjection(
                goalTitle = context.goalTitle,
                completedSteps = context.eligibleSteps,
                totalSteps = context.totalSteps,
                sensorsBound = context.sensorsBound,
            )
            if (offline || context.offline) {
                HomeUiState.OfflineCached(this, calibrationGate = gate, allowGoalSelection = false)
            } else {
                HomeUiState.CalibrationGate(gate)
            }
        }

        context is AuthenticatedHomeCoordinator.ContextProjection.Unresolved -> {
            if (offline || context.offline) {
                HomeUiState.OfflineCached(this, allowGoalSelection = false)
            } else {
                HomeUiState.Unavailable
            }
        }

        context == AuthenticatedHomeCoordinator.ContextProjection.NotRequired -> {
            if (offline) HomeUiState.OfflineCached(
                this,
                allowGoalSelection = false,
            ) else HomeUiState.Unavailable
        }

        else -> throw NoWhenBranchMatchedException()
    }

/**
 * Uses the same Russian titles as the goal-code mapping in programGoalTitle.
 */
internal val HomeGoal.title: String
    get() =
        when (this) {
            HomeGoal.Strength -> "Сила"
            HomeGoal.Hypertrophy -> "Гипертрофия"
            HomeGoal.StrengthEndurance -> "Силовая выносливость"
        }

// Overflow menu button: its open state, the ellipsis summary control and the section menu.
@Composable
private fun OverflowButton(onNavigate: (AuthenticatedRoute) -> Unit) {
    // Open state is local to this composition, so the menu starts closed each time the summary
    // screen is composed again.
    val expanded = remember { mutableStateOf(false) }
    // While the menu is open, back closes it before any other back handling.
    BackHandler(enabled = expanded.isOverflowOpen()) { expanded.setOverflowOpen(false) }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
        // The tap toggles the menu, and the test tag and semantics expose it as a button.
        Box(
            modifier = Modifier
                .padding(top = 16.dp, end = 130.dp)
                .size(28.dp)
                .clickable { expanded.setOverflowOpen(!expanded.isOverflowOpen()) }
                .testTag("summary.overflow")
                .semantics { role = Role.Button; contentDescription = "Разделы" },
            contentAlignment = Alignment.Center
        ) {
            EllipsisIcon()
        }
        // The menu sits just below the button, with the same end padding, and is drawn only while
        // open.
        if (expanded.isOverflowOpen()) {
            Column(
                modifier = Modifier
                    .padding(top = 48.dp, end = 130.dp)
                    .width(176.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White)
                    .semantics { contentDescription = "Меню разделов" }
            ) {
                // The entries and their order come from HomeNavigationPolicy.overflowEntries, and
                // each has a test tag built from its identifier.
                HomeNavigationPolicy.overflowEntries.forEach { entry ->
                    Text(
                        text = entry.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selectOverflowEntry(onNavigate, entry, expanded) }
                            .padding(horizontal = 16.dp, vertical = 13.dp)
                            .testTag("summary.menu.${entry.identifier}"),
                        color = Color.Black,
                        style = aiGymTypography.bodyMedium
                    )
                }
            }
        }
    }
}

private fun MutableState<Boolean>.isOverflowOpen() = value

private fun MutableState<Boolean>.setOverflowOpen(open: Boolean) { value = open }

/**
 * The menu closes before navigating, so it is not left open if the summary stays composed.
 */
private fun selectOverflowEntry(
    onNavigate: (AuthenticatedRoute) -> Unit,
    entry: HomeOverflowEntry,
    expanded: MutableState<Boolean>
) {
    expanded.setOverflowOpen(false)
    onNavigate(entry.destination)
}

@Composable
private fun SoloTabBar(route: AuthenticatedRoute, onNavigate: (AuthenticatedRoute) -> Unit) {
    // A fixed-height white bar with a light shadow and a test tag.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(61.dp)
            .shadow(
                elevation = 6.dp,
                ambientColor = Color.Black.copy(alpha = .06f),
                spotColor = Color.Black.copy(alpha = .06f),
            )
            .background(Color.White)
            .padding(vertical = 7.dp)
            .testTag("solo.tabbar"),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // Three tabs. A tab is highlighted only when the route equals its item, so on any other
        // route, such as Measurements, no tab is highlighted.
        listOf(
            Triple(AuthenticatedRoute.Summary, "Сводка", TabIcon.Summary),
            Triple(AuthenticatedRoute.Calendar, "Календарь", TabIcon.Calendar),
            Triple(AuthenticatedRoute.Profile, "Профиль", TabIcon.Profile),
        ).forEach { (item, label, icon) ->
            Column(
                modifier = Modifier
                    .width(100.dp)
                    .height(47.dp)
                    .offset(y = 6.dp)
                    .clickable { onNavigate(item) }
                    .semantics {
                        role = Role.Tab
                        contentDescription = label
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon and label share the selected colour rule: black when selected, gray
                // otherwise.
                TabVectorIcon(icon, route == item, Modifier.size(23.dp))
                Spacer(Modifier.height(3.dp))
                Text(
                    text = label,
                    color = if (route == item) Color.Black else Color.Gray,
                    style = aiGymTypography.bodyMedium.copy(
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 10.sp,
                    ),
                )
            }
        }
    }
}

/**
 * Draws the tab glyph on a Canvas in black when selected and gray otherwise.
 */
@Composable
private fun TabVectorIcon(
    icon: TabIcon,
    selected: Boolean,
    modifier: Modifier = Modifier
) {
    val selectedColor = if (selected) {
        Color.Black
    } else {
        Color.Gray
    }

    Canvas(modifier = modifier) {
        when (icon) {
            // A 2 x 2 grid of rounded squares. Both x and y come from the width, so the grid is
            // centred only on a square canvas. At 23 dp, start = (23 - 18 - 2.5) / 2 = 1.25 dp and
            // end = 12.75 dp.
            TabIcon.Summary -> {
                val dotSize = 9.dp.toPx()
                val gap = 2.5.dp.toPx()
                val start = (size.width - dotSize * 2 - gap) / 2
                val end = start + dotSize + gap
                listOf(start to start, end to start, start to end, end to end)
                    .forEach { (x, y) ->
                        drawRoundRect(
                            color = selectedColor,
                            topLeft = Offset(x, y),
                            size = Size(dotSize, dotSize),
                            cornerRadius = CornerRadius(1.5.dp.toPx())
                        )
                    }
            }

            TabIcon.Calendar -> {
                val iconSize = 20.dp.toPx()
                val left = (size.width - iconSize) / 2
                val top = (size.height - iconSize) / 2
                val stroke = 2.dp.toPx()
                drawRoundRect(
                    color = selectedColor,
                    topLeft = Offset(left, top),
                    size = Size(iconSize, iconSize),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                    style = Stroke(width = stroke)
                )
                drawLine(
                    color = selectedColor,
                    start = Offset(left + stroke / 2, top + 5.5f.dp.toPx()),
                    end = Offset(left + iconSize - stroke / 2, top + 5.5f.dp.toPx()),
                    strokeWidth = stroke
                )
                listOf(6.dp, 10.dp, 14.dp).forEach { row ->
                    listOf(5.dp, 10.dp, 15.dp).forEach { column ->
                        drawCircle(
                            color = selectedColor,
                            radius = 1.dp.toPx(),
                            center = Offset(left + column.toPx(), top + row.toPx() + 3.dp.toPx())
                        )
                    }
                }
            }

            // A filled head circle of radius 4.5 dp centred 5.5 dp from the top, above a closed
            // shoulder shape running from 12 dp to 21.5 dp.
            TabIcon.Profile -> {
                val centerX = size.width / 2
                drawCircle(
                    color = selectedColor,
                    radius = 4.5f.dp.toPx(),
                    center = Offset(centerX, 5.5f.dp.toPx())
                )
                val shoulders = Path().apply {
                    moveTo(centerX, 12.dp.toPx())
                    cubicTo(6.dp.toPx(), 12.dp.toPx(), 2.dp.toPx(), 15.dp.toPx(), 1.5f.dp.toPx(), 21.5f.dp.toPx())
                    lineTo(size.width - 1.5f.dp.toPx(), 21.5f.dp.toPx())
                    cubicTo(size.width - 2.dp.toPx(), 15.dp.toPx(), size.width - 6.dp.toPx(), 12.dp.toPx(), centerX, 12.dp.toPx())
                    close()
                }
                drawPath(path = shoulders, color = selectedColor)
            }
        }
    }
}

/**
 * A 20 dp outline ring with three dots across its middle.
 */
@Composable
private fun EllipsisIcon() {
    Canvas(modifier = Modifier.size(20.dp)) {
        val color = Color.Black.copy(alpha = 0.58f)
        // Outline ring, inset by half the stroke so it stays inside the canvas
        drawCircle(
            color = color,
            radius = size.minDimension / 2 - 1.25f.dp.toPx() / 2,
            style = Stroke(width = 1.25f.dp.toPx())
        )
        // The dots sit at 32 %, 50 % and 68 % of the width, so they are spaced evenly around the
        // centre.
        listOf(0.32f, 0.5f, 0.68f).forEach { x ->
            drawCircle(color = color, radius = 1.1f.dp.toPx(), center = Offset(size.width * x, size.height / 2))
        }
    }
}

// Full-screen placeholder shown when a route can't be opened because required data is missing.
@Composable
private fun RoutePendingScreen(title: String, onBack: () -> Unit) {
    // A chevron, a large title and a fixed explanation on white. Only onBack leads away from it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BackChevron(onClick = onBack)
        Text(
            text = title,
            color = Color.Black,
            style = aiGymTypography.headlineLarge.copy(fontSize = 30.sp),
        )
        Text(
            text = "Этот экран сейчас недоступен: не хватает данных, необходимых для безопасного продолжения.",
            color = Color.Gray,
            style = aiGymTypography.bodyMedium,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}

/**
 * Used only by SoloTabBar to choose which glyph TabVectorIcon draws.
 */
private enum class TabIcon {
    Summary, Calendar, Profile
}
