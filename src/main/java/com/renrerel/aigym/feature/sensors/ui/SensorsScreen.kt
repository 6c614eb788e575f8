package com.renrerel.aigym.feature.sensors.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.renrerel.aigym.core.design.HidesPrimaryTabBar

private val SensorsDark = Color(0xFFFFFFFF)
private val SensorsDarkSurface = Color(0xFFF0F0F0)
private val SensorsDarkRaised = Color(0xFFF7F7F7)
private val SensorsDarkButton = Color(0xFFDBDBDB)
private val SensorsDarkText = Color(0xFF212325)
/**
 * Muted and caption tones reuse the text colour at 60% and 45% alpha, so changing SensorsDarkText
 * changes them too.
 */
private val SensorsDarkMuted = SensorsDarkText.copy(alpha = 0.60f)
private val SensorsDarkCaption = SensorsDarkText.copy(alpha = 0.45f)
private val SensorsGreen = Color(0xFF3C7E3E)
private val SensorsCritical = Color(0xFFBE432F)
private val SensorsReadyGreen = Color(0xFF249E4F)
private val SensorsAmber = Color(0xFFAA7013)

/** Маршрутизация. */
@Composable
fun SensorsScreen(
    model: SensorsScreenModel,
    callbacks: SensorsScreenCallbacks,
    modifier: Modifier = Modifier,
) {
    when (model) {
        // Singleton states get only callbacks, and states that carry data also pass the model
        // through.
        SensorsScreenModel.Loading -> SensorsLoading(callbacks, modifier)
        is SensorsScreenModel.Ready -> {
            // Only the Ready state hides the primary tab bar. Every other state leaves it shown.
            HidesPrimaryTabBar()
            SensorsReady(model, callbacks, modifier)
        }
        is SensorsScreenModel.Assignment -> SensorsAssignment(model, callbacks, modifier)
        SensorsScreenModel.EmptyAssignment -> SensorsEmptyAssignment(callbacks, modifier)
        SensorsScreenModel.Setup -> SensorsSetup(callbacks, modifier)
        SensorsScreenModel.PermissionDenied -> SensorsPermissionDenied(callbacks, modifier)
        SensorsScreenModel.BluetoothOff -> SensorsBluetoothOff(callbacks, modifier)
        is SensorsScreenModel.BindingFailed -> SensorsBindingFailed(model, callbacks, modifier)
        is SensorsScreenModel.ConnectionLost -> SensorsConnectionLost(model, callbacks, modifier)
    }
}
