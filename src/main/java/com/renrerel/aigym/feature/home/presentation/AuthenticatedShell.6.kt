package com.renrerel.aigym.feature.home.presentation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.renrerel.aigym.feature.calendar.WorkoutCalendarRead
import com.renrerel.aigym.feature.home.HomeStore
import com.renrerel.aigym.feature.home.model.SoloVbtDashboardRead
import com.renrerel.aigym.feature.home.ui.CalibrationGateProjection
import com.renrerel.aigym.feature.home.ui.HomeGoal
import com.renrerel.aigym.feature.home.ui.HomeScreen
import com.renrerel.aigym.feature.home.ui.HomeUiState
import com.renrerel.aigym.feature.measurement.ui.WorkoutBenchStrength
import kotlin.NoWhenBranchMatchedException

// Shows the home screen for the coordinator state; the summary adds the overflow menu on top.
@Composable
private fun SummaryRoute(
    state: AuthenticatedHomeCoordinator.State,
    hasResolvedMeasurementScope: Boolean,
    onRetry: () -> Unit,
    onNavigate: (AuthenticatedRoute) -> Unit,
    onStartMeasurement: () -> Unit,
    activity: WorkoutCalendarRead,
    strength: WorkoutBenchStrength,
    strengthRetryAvailable: Boolean,
    leftBatteryPercent: Int?,
    rightBatteryPercent: Int?,
) {
    when (state) {
        AuthenticatedHomeCoordinator.State.ResolvingAthlete ->
            HomeScreen(HomeUiState.Loading, onRetry, onStartMeasurement, { onStartMeasurement() })
        AuthenticatedHomeCoordinator.State.NoSelfAthlete ->
            RoutePendingScreen(
                title = "Не найден профиль спортсмена",
                onAction = { onNavigate(AuthenticatedRoute.Profile) },
            )
        is AuthenticatedHomeCoordinator.State.DataUnavailable ->
            HomeScreen(
                if (hasResolvedMeasurementScope) {
                    // Once the measurement scope is resolved, missing home data still gives the
                    // measurement screen without a dashboard, and the sensors link appears only in
                    // this case.
                    HomeUiState.MeasurementFirst(
                        activity = activity,
                        leftBatteryPercent = leftBatteryPercent,
                        rightBatteryPercent = rightBatteryPercent,
                        strength = strength,
                        retryStrengthAvailable = strengthRetryAvailable,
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
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The dashboard is null for every store state except Ready and OfflineCached.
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
                        retryStrengthAvailable = strengthRetryAvailable,
                    ),
                    onRetry,
                    onStartMeasurement,
                    { onStartMeasurement() },
                    { onNavigate(AuthenticatedRoute.Sensors) },
                )
                // This is drawn after the home screen so it sits above it at the top-start corner.
                OverflowButton(onNavigate)
            }
        }
    }
}

private fun HomeStore.State.toUiState(
    context: AuthenticatedHomeCoordinator.ContextProjection,
): HomeUiState =
    when (this) {
        // Idle and Loading both show the loading screen.
        HomeStore.State.Idle,
        HomeStore.State.Loading -> HomeUiState.Loading
        is HomeStore.State.Ready -> dashboard.toContextUiState(context, offline = false)
        is HomeStore.State.OfflineCached -> dashboard.toContextUiState(context, offline = true)
        is HomeStore.State.Unavailable -> HomeUiState.Unavailable
        is HomeStore.State.Error -> HomeUiState.Error()
    }

/**
 * Any state that carries no dashboard counts as having no active program.
 */
private fun HomeStore.State.hasActiveProgram(): Boolean =
    when (this) {
        is HomeStore.State.Ready -> dashboard.program != null
        is HomeStore.State.OfflineCached -> dashboard.program != null
        else -> false
    }

/**
 * A dashboard with a program always wins, whatever the context says. Only without a program does
 * the context decide the screen, and offline then turns most branches into the cached view.
 */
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

        // Goal selection ignores the offline flag and is shown even from cached data.
        context == AuthenticatedHomeCoordinator.ContextProjection.GoalSelection ->
            HomeUiState.GoalSelection

        context is AuthenticatedHomeCoordinator.ContextProjection.Calibration -> {
            val gate = CalibrationGateProjection(
                goalTitle = context.goalTitle,
                eligibleSteps = context.eligibleSteps,
                totalSteps = context.totalSteps,
                sensorsBound = context.sensorsBound,
            )
            // The cached view is used when either the store or the context reports offline, so a
            // stale context never shows a live calibration gate.
            if (offline || context.offline) {
                HomeUiState.OfflineCached(this, calibrationGate = gate, freshCalibrationUnavailable = false)
            } else {
                HomeUiState.CalibrationGate(gate)
            }
        }

        // An unresolved context still shows the cached dashboard offline, but online it is treated
        // as unavailable.
        context is AuthenticatedHomeCoordinator.ContextProjection.Unresolved -> {
            if (offline || context.offline) {
                HomeUiState.OfflineCached(this, freshCalibrationUnavailable = false)
            } else {
                HomeUiState.Unavailable
            }
        }

        // Online with no program and no calibration needed, there is nothing to show, so this
        // falls back to Unavailable.
        context == AuthenticatedHomeCoordinator.ContextProjection.NotRequired -> {
            if (offline) HomeUiState.OfflineCached(
                this,
                freshCalibrationUnavailable = false,
            ) else HomeUiState.Unavailable
        }

        else -> throw NoWhenBranchMatchedException()
    }

/**
 * Adding a goal means adding its title here, or the `when` stops compiling.
 */
private val HomeGoal.title: String
    get() =
        when (this) {
            HomeGoal.Strength -> "Сила"
            HomeGoal.Hypertrophy -> "Гипертрофия"
            HomeGoal.StrengthEndurance -> "Силовая выносливость"
        }
