package com.renrerel.aigym.feature.home.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.BackChevron
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.calendar.CalendarPresentation
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationState
import com.renrerel.aigym.feature.home.WeeklyStrengthStore
import com.renrerel.aigym.feature.program.ProgramState
import com.renrerel.aigym.feature.settings.equipment.EquipmentStore
import com.renrerel.aigym.feature.settings.ui.SettingsDestination

// Full-screen placeholder shown when a route can't be opened because required data is missing.
@Composable
private fun RoutePendingScreen(title: String, onBack: () -> Unit) {
    // An opaque white fill means nothing from the previous route shows through this placeholder.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The back chevron is the only control on this screen, so it sits first, above the title.
        BackChevron(onClick = onBack)
        Text(
            text = title,
            color = Color.Black,
            style = aiGymTypography.headlineLarge.copy(fontSize = 30.sp),
        )
        // The message is fixed and does not name which data is missing.
        Text(
            text = "Этот экран сейчас недоступен: не хватает данных, необходимых для безопасного продолжения.",
            color = Color.Gray,
            style = aiGymTypography.bodyMedium,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}

/**
 * Reading value during composition subscribes the caller, so it recomposes whenever this store
 * state changes.
 */
private val State<EquipmentStore.State>.equipmentState: EquipmentStore.State
    get() = this.value

private val State<DirectCalibrationState>.calibrationState: DirectCalibrationState
    get() = this.value

private val State<ProgramState>.programState: ProgramState
    get() = this.value

private val State<WeeklyStrengthStore.State>.weeklyStrength: WeeklyStrengthStore.State
    get() = this.value

/**
 * These four AuthenticatedRoute accessors all read and write the same value of whichever state
 * they are called on. The name only shows intent at the call site and does not tie it to a
 * particular state holder.
 */
private var MutableState<AuthenticatedRoute>.route: AuthenticatedRoute
    get() = this.value
    /**
     * Assignment goes through MutableState.value, so composables that read this state are
     * invalidated and recompose.
     */
    private set(value) {
        this.value = value
    }

private var MutableState<AuthenticatedRoute>.returnRoute: AuthenticatedRoute
    get() = this.value
    private set(value) {
        this.value = value
    }

private var MutableState<AuthenticatedRoute>.sessionReturnTabRoute: AuthenticatedRoute
    get() = this.value
    private set(value) {
        this.value = value
    }

private var MutableState<AuthenticatedRoute>.previousRoute: AuthenticatedRoute
    get() = this.value
    private set(value) {
        this.value = value
    }

private var MutableState<CalendarPresentation>.calendarPresentation: CalendarPresentation
    get() = this.value
    private set(value) {
        this.value = value
    }

private var MutableState<SettingsDestination>.settingsDestination: SettingsDestination
    get() = this.value
    private set(value) {
        this.value = value
    }

private var MutableState<SettingsDestination>.settingsBackDestination: SettingsDestination
    get() = this.value
    private set(value) {
        this.value = value
    }

private var MutableState<AuthenticatedRoute.GoalSelection>.goalSelection: AuthenticatedRoute.GoalSelection
    get() = this.value
    private set(value) {
        this.value = value
    }

private var MutableState<EquipmentStore.Scope>.equipmentScope: EquipmentStore.Scope
    get() = this.value
    private set(value) {
        this.value = value
    }
