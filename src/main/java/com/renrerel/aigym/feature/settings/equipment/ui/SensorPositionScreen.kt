/*
 * Renders a settings screen where the user picks one of two fixed sensor spacing values with two
 * pill buttons. SensorPositionScreen owns the saving flag and the error text, while
 * SensorPositionPicker holds no state: it derives its highlight from the incoming sensorSpacingM
 * and reports taps upward. A tap launches the suspending onSelectSpacing in the screen's coroutine
 * scope, disables the buttons until it finishes, and shows any returned or thrown failure in an
 * AlertDialog. The highlighted button changes only when the caller passes a new sensorSpacingM.
 */
package com.renrerel.aigym.feature.settings.equipment.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.aiGymTypography

import java.util.concurrent.CancellationException

import kotlin.math.abs

import kotlinx.coroutines.launch

@Composable
internal fun SensorPositionScreen(
    sensorSpacingM: Double,
    onSelectSpacing: suspend (Double) -> String?,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // True while a save coroutine runs; it disables the picker and turns further taps into no-ops,
    // so only one onSelectSpacing call is in flight at a time.
    var saving by remember { mutableStateOf(false) }
    // A non-null value shows the error dialog; dismissing it or pressing OK clears it.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // System back does the same as the Готово button: both call onClose.
    BackHandler(onBack = onClose)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(EquipmentDark.background)
            .padding(horizontal = 22.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        Text(
            "Положение на грифе",
            color = EquipmentDark.text,
            style = aiGymTypography.headlineLarge.copy(
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.9).sp
            )
        )
        Text(
            "Укажите, где закреплены датчики относительно рук.",
            color = EquipmentDark.secondary,
            style = aiGymTypography.bodyLarge.copy(fontSize = 15.sp)
        )
        SensorPositionPicker(
            selectedSpacingM = sensorSpacingM,
            enabled = !saving,
            onSelect = { requestedSpacing ->
                if (!saving) {
                    saving = true
                    // The scope is tied to this composition, so leaving the screen cancels a
                    // pending save.
                    scope.launch {
                        try {
                            // A non-null result is an error message to show
                            onSelectSpacing(requestedSpacing)?.let { errorMessage = it }
                        } catch (cancellation: CancellationException) {
                            // Rethrown so that cancellation is not reported as a save failure by
                            // the generic catch below.
                            throw cancellation
                        } catch (_: Exception) {
                            // A thrown exception gets this fixed message, while a string returned
                            // by onSelectSpacing is shown as given.
                            errorMessage = "Не удалось сохранить положение. Повторите."
                        } finally {
                            // Runs on success, error and cancellation, so the buttons are
                            // re-enabled in every case.
                            saving = false
                        }
                    }
                }
            }
        )
        // Takes the leftover height, pushing the done action to the bottom of the column.
        Spacer(modifier = Modifier.weight(1f))
        EquipmentSecondaryAction("Готово", onClick = onClose)
    }

    // Shown whenever errorMessage is non-null; both dismiss paths set it back to null, which hides
    // it.
    errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { errorMessage = null },
            confirmButton = {
                TextButton(onClick = { errorMessage = null }) { Text("OK") }
            },
            title = { Text("Ошибка") },
            text = { Text(message) }
        )
    }
}

/**
 * Highlights a button by comparing selectedSpacingM to each fixed value with a 0.01 tolerance. For
 * example, a stored 1.305 differs by 0.005 and still selects the first button, while 0.5 selects
 * neither button.
 */
@Composable
private fun SensorPositionPicker(
    selectedSpacingM: Double,
    enabled: Boolean,
    onSelect: (Double) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(EquipmentDark.raised, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        EquipmentCaption(
            "Положение на грифе",
            0.7f
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sends exactly 1.31 on tap, so after a successful save the incoming value matches
            // this button.
            PositionButton(
                title = "Снаружи рук",
                selected = abs(selectedSpacingM - 1.31) < 0.01,
                enabled = enabled,
                onClick = { onSelect(1.31) },
                modifier = Modifier.weight(1f)
            )
            // Sends exactly 0.70; because the two values are far apart, at most one button is
            // highlighted at a time.
            PositionButton(
                title = "Внутри рук",
                selected = abs(selectedSpacingM - 0.70) < 0.01,
                enabled = enabled,
                onClick = { onSelect(0.70) },
                modifier = Modifier.weight(1f)
            )
        }
        // Decorative bar: two dots joined by a line that takes the remaining width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(8.dp)
                    .background(EquipmentDark.green, CircleShape)
            )
            Box(
                Modifier
                    .weight(1f)
                    .height(3.dp)
                    .background(EquipmentDark.secondary)
            )
            Box(
                Modifier
                    .size(8.dp)
                    .background(EquipmentDark.green, CircleShape)
            )
        }
        Text(
            text = "Влияет только на расчёт перекоса грифа",
            color = EquipmentDark.secondary,
            style = aiGymTypography.bodyMedium.copy(fontSize = 12.sp)
        )
    }
}

/**
 * When disabled, the clickable modifier is left out entirely, so taps do nothing and no click
 * indication shows; the colours still reflect the selection.
 */
@Composable
private fun PositionButton(
    title: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    Box(
        modifier = modifier
            .height(40.dp)
            .background(
                if (selected) EquipmentDark.green else Color.White.copy(alpha = 0.07f),
                CircleShape
            )
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // The text colour switches to the background colour so it stays readable on the green
        // selected fill.
        Text(
            title,
            color = if (selected) EquipmentDark.background else EquipmentDark.text,
            style = aiGymTypography.bodyMedium.copy(
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
    }
}
