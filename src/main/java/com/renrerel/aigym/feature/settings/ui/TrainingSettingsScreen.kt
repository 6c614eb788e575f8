/*
 * Shows the training settings: signal toggles, sensor placement on the bar, wearable notifications
 * and the goal. Every row reports changes through callbacks, and the caller passes the new values
 * back. The only local state serves the sensor-spacing save: a saving flag, the last error text
 * and the last chosen option. selectSpacing, retrySpacing and the two suspend helpers share this
 * state, and the saves run on the composition's coroutine scope. Back presses and the header's
 * close both go to onClose, and the header is laid over the scrolling column and follows its
 * scroll offset.
 */
package com.renrerel.aigym.feature.settings.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlinx.coroutines.launch

import com.renrerel.aigym.core.design.aiGymTypography

/** Шаг датчиков на грифе: снаружи рук и внутри рук, как на экране положения датчиков. */
private const val SpacingOutsideM = 1.31
private const val SpacingInsideM = 0.70

/**
 * Экран «Тренировка»: сигналы во время подхода (голос, вибрация, звук), положение датчиков на
 * грифе, уведомления на браслет и цель.
 */
@Composable
fun TrainingSettingsScreen(
    sensorSpacingM: Double?,
    voiceCoaching: Boolean,
    haptics: Boolean,
    premiumSound: Boolean,
    onVoiceChange: (Boolean) -> Unit,
    onHapticsChange: (Boolean) -> Unit,
    onPremiumSoundChange: (Boolean) -> Unit,
    onSensorSpacingChange: suspend (Double) -> String?,
    currentGoalTitle: String?,
    wearableEnabled: Boolean,
    wearableStatus: String,
    onWearableChange: (Boolean) -> Unit,
    onWearableTest: () -> Unit,
    onOpenGoalSelection: () -> Unit,
    onOpenSensorPosition: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Registered so that the system back press closes the screen just as the header's close does.
    BackHandler(onBack = onClose)
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Held with remember, so the error, saving flag and last option survive recomposition but
    // start fresh when the screen leaves composition.
    val spacingError = remember { mutableStateOf<String?>(null) }
    val savingSpacing = remember { mutableStateOf(false) }
    // The last tapped option, so the retry action resends the same choice.
    val lastSpacing = remember { mutableStateOf<Double?>(null) }

    fun selectSpacing(option: Double) {
        // Guards against overlapping saves. A tap on either pill while a save is in flight is
        // ignored, not queued, and the flag is set before launch so even a tap in the same frame
        // is refused.
        if (savingSpacing.value) return
        savingSpacing.value = true
        lastSpacing.value = option
        // Runs on rememberCoroutineScope, so the save is cancelled if the screen leaves
        // composition. The flag and error are handed over as state objects rather than values.
        coroutineScope.launch {
            saveSensorSpacingSuspend(onSensorSpacingChange, option, spacingError, savingSpacing)
        }
    }

    fun retrySpacing() {
        // Retry has nothing to resend until a pill has been tapped once. Like selectSpacing, it
        // also yields while a save is running.
        val option = lastSpacing.value ?: return
        if (savingSpacing.value) return
        savingSpacing.value = true
        coroutineScope.launch {
            saveSensorSpacingRetrySuspend(onSensorSpacingChange, option, spacingError, savingSpacing)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        // The top padding is 130 dp while the header is drawn over this column, so scrolled cards
        // pass beneath the header.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(start = 22.dp, top = 130.dp, end = 22.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            SettingsCard {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SettingsCaption("Сигналы во время подхода")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each pill reports the negation of the current flag and changes nothing
                        // itself. It keeps its look until the caller passes the new flag back.
                        SignalPill("Голос", voiceCoaching) { onVoiceChange(!voiceCoaching) }
                        SignalPill("Вибрация", haptics) { onHapticsChange(!haptics) }
                        SignalPill("Звук", premiumSound) { onPremiumSoundChange(!premiumSound) }
                    }
                }
            }
            SettingsCard {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SettingsCaption("Положение на грифе")
                    // Compared with a 0.01 tolerance because the value is a Double; an unknown
                    // spacing leaves neither pill selected.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A stored 1.305 differs from 1.31 by 0.005 and selects this pill. A
                        // stored 1.0 matches neither pill.
                        SignalPill(
                            "Снаружи рук",
                            sensorSpacingM != null && abs(sensorSpacingM - SpacingOutsideM) < 0.01,
                        ) { selectSpacing(SpacingOutsideM) }
                        SignalPill(
                            "Внутри рук",
                            sensorSpacingM != null && abs(sensorSpacingM - SpacingInsideM) < 0.01,
                        ) { selectSpacing(SpacingInsideM) }
                    }
                    // While a save runs, the hint line is replaced by the saving message.
                    Text(
                        text = if (savingSpacing.value) "Сохраняем…" else "Влияет только на расчёт перекоса грифа",
                        color = SettingsDark.secondary,
                        style = aiGymTypography.bodyMedium.copy(fontSize = 13.sp),
                    )
                    // The error and its Retry link appear only while spacingError holds text.
                    spacingError.value?.let { error ->
                        Text(
                            text = error,
                            color = SettingsDark.critical,
                            style = aiGymTypography.bodyMedium.copy(fontSize = 13.sp),
                        )
                        // Resends lastSpacing through retrySpacing, which ignores the tap while
                        // another save is running.
                        Text(
                            text = "Повторить",
                            color = SettingsDark.text,
                            modifier = Modifier.clickable(onClick = ::retrySpacing),
                            style = aiGymTypography.bodyMedium.copy(
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.SemiBold,
                            ),
                        )
                    }
                    // Unlike the two pills, this row saves nothing and only calls
                    // onOpenSensorPosition.
                    Box(Modifier.clickable(onClick = onOpenSensorPosition)) {
                        NavigationRow(title = "Положение на грифе", detail = "Настроить размещение датчиков")
                    }
                }
            }
            SettingsCard {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SettingsCaption("Уведомления на браслет")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SignalPill("Уведомления", wearableEnabled) { onWearableChange(!wearableEnabled) }
                        // Given a fixed false, so it never shows as selected and only fires
                        // onWearableTest.
                        SignalPill("Проверить", false, onWearableTest)
                    }
                    Text(
                        text = wearableStatus,
                        color = SettingsDark.secondary,
                        style = aiGymTypography.bodyMedium.copy(fontSize = 13.sp),
                    )
                }
            }
            // The whole card is clickable, and a null currentGoalTitle is passed to NavigationRow
            // as it is.
            SettingsCard(Modifier.clickable(onClick = onOpenGoalSelection)) {
                NavigationRow(title = "Цель", detail = currentGoalTitle)
            }
        }

        // Drawn after the Column so it stays on top of the scrolling content.
        SettingsNavigationHeader(
            title = "Тренировка",
            onClose = onClose,
            largeTitle = true,
            compactTitleCentered = true,
            doneFontWeight = FontWeight.SemiBold,
            scrollOffsetPx = scrollState.value,
            style = SettingsNavigationHeaderStyle.LightBack,
        )
    }
}
