/*
 * Models the home screen as a sealed set of states, so an exhaustive when must cover every
 * variant. Loading, Unavailable and GoalSelection carry no data; the others carry dashboard reads
 * or a calibration-gate projection.
 */
package com.renrerel.aigym.feature.home.ui

import com.renrerel.aigym.feature.calendar.WorkoutCalendarRead
import com.renrerel.aigym.feature.home.model.SoloVbtDashboardRead
import com.renrerel.aigym.feature.measurement.ui.WorkoutBenchStrength

sealed interface HomeUiState {
    data object Loading : HomeUiState
    /**
     * By default there is no calibration gate and goal selection is allowed.
     */
    data class OfflineCached(
        val dashboard: SoloVbtDashboardRead,
        val calibrationGate: CalibrationGateProjection? = null,
        val allowGoalSelection: Boolean = true,
    ) : HomeUiState
    /**
     * The default text is used when no message is passed.
     */
    data class Error(val message: String = "Не удалось загрузить данные") : HomeUiState
    data object Unavailable : HomeUiState
    /**
     * Every field is nullable or defaulted, so an instance with no arguments is valid.
     */
    data class MeasurementFirst(
        val dashboard: SoloVbtDashboardRead? = null,
        val activity: WorkoutCalendarRead? = null,
        val leftBatteryPercent: Int? = null,
        val rightBatteryPercent: Int? = null,
        val strength: WorkoutBenchStrength? = null,
        val strengthRetryAvailable: Boolean = false,
    ) : HomeUiState
    data object GoalSelection : HomeUiState
    data class CalibrationGate(
        val projection: CalibrationGateProjection,
    ) : HomeUiState
    data class ActiveProgram(val dashboard: SoloVbtDashboardRead) : HomeUiState
}
