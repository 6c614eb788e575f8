/*
 * Renders a dark-themed editor for the bar mass and the set of plate sizes on hand, and hands both
 * to a suspending save callback. The bar mass, the selected plates and the saving and error flags
 * are local Compose state seeded from the initial arguments. A stepper or a text dialog changes
 * the bar mass, and tapping a plate row adds or removes that size from the set. Saving runs in a
 * coroutine and disables all inputs until it ends. The screen closes only when the callback
 * returns null, and any other result or exception shows an error banner instead.
 */
package com.renrerel.aigym.feature.settings.equipment.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.aiGymTypography

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * With a 0.5 kg step and bounds of 5 to 30 kg, a stepper starting at 20 kg can reach 51 distinct
 * values.
 */
private const val barMaxKg = 30.0
private const val barMinKg = 5.0
private const val barStepKg = 0.5
/**
 * The list order sets the row order on screen, heaviest plate first; a saved size that is not in
 * this list never gets a row.
 */
private val plateDenominations = listOf(25.0, 20.0, 15.0, 10.0, 5.0, 2.5, 1.25)

@Composable
fun EquipmentEditorScreen(
    initialBarMassKg: Double,
    initialAvailableDenominations: Set<Double>,
    onSave: suspend (Double, Set<Double>) -> String?,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The initial value is the remember key, so a new value from the caller resets the edits made
    // here.
    var barMassKg by remember(initialBarMassKg) { mutableStateOf(initialBarMassKg) }
    var availableDenominations by remember(initialAvailableDenominations) {
        // toSet stores a read-only copy in state, so later changes to the caller's collection
        // cannot alter the selection.
        mutableStateOf(initialAvailableDenominations.toSet())
    }
    // While this is true, the stepper, the plate rows and the save button are all disabled.
    var saving by remember { mutableStateOf(false) }
    var saveFailed by remember { mutableStateOf(false) }
    var showWeightInput by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Kept disabled: the editor does not intercept back presses itself.
    BackHandler(enabled = false, onBack = onClose)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(EquipmentDark.background)
            .padding(horizontal = 22.dp)
            .padding(bottom = 6.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
        ) {
            Text(
                text = "Штанга и блины",
                modifier = Modifier.alignByBaseline(),
                color = EquipmentDark.text,
                style = aiGymTypography.headlineLarge.copy(
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.9).sp,
                ),
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = "Закрыть",
                modifier = Modifier
                    .alignByBaseline()
                    .clickable(onClick = onClose),
                color = EquipmentDark.secondary,
                style = aiGymTypography.bodyMedium.copy(
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
        }
        // weight(1f) gives the scrolling cards the height left between the header and the save
        // button, so the button stays pinned at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(top = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            EquipmentCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    EquipmentCaption("Гриф")
                    // Each tap moves the mass by one step, and a step that would leave the range
                    // is ignored. For example, 5.0 minus 0.5 gives 4.5, which is below the
                    // minimum, so the value stays 5.0. A mass of 5.3 entered in the dialog cannot
                    // go lower, because 4.8 would be rejected.
                    WeightStepper(
                        value = barMassKg,
                        enabled = !saving,
                        onDecrease = {
                            val next = barMassKg - barStepKg
                            if (next >= barMinKg) barMassKg = next
                        },
                        onIncrease = {
                            val next = barMassKg + barStepKg
                            if (next <= barMaxKg) barMassKg = next
                        },
                        onEdit = { showWeightInput = true },
                    )
                }
            }
            EquipmentCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    EquipmentCaption("Блины в зале")
                    Text(
                        text = "Отметьте, какие блины есть в зале. Считаем, что их сколько угодно. " +
                            "Блин всегда ставится парой — по одному на каждую сторону грифа.",
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = EquipmentDark.secondary,
                        style = aiGymTypography.bodyMedium.copy(
                            fontSize = 13.sp,
                            lineHeight = 16.sp,
                        ),
                    )
                    plateDenominations.forEach { denomination ->
                        val available = denomination in availableDenominations
                        PlateAvailabilityRow(
                            denomination = denomination,
                            available = available,
                            enabled = !saving,
                            onToggle = {
                                availableDenominations = if (denomination in availableDenominations) {
                                    availableDenominations - denomination
                                } else {
                                    availableDenominations + denomination
                                }
                            },
                        )
                    }
                }
            }
        }
        // The banner stays up until the next save attempt clears the flag, even if the user edits
        // the values in between.
        if (saveFailed) {
            EquipmentErrorBanner(
                message = "Не удалось сохранить набор. Повторите.",
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        EquipmentPrimaryAction(
            title = if (saving) "Сохраняем..." else "Сохранить набор",
            enabled = !saving,
            onClick = {
                if (!saving) {
                    saving = true
                    saveFailed = false
                    // Copies the values at tap time, so the callback gets exactly what was shown
                    // when the button was pressed.
                    val barMass = barMassKg
                    val denominations = availableDenominations
                    scope.launch {
                        try {
                            val error = onSave(barMass, denominations)
                            // The callback reports success by returning null. A non-null string
                            // only sets the failure flag, and its text is not shown.
                            if (error == null) onClose() else saveFailed = true
                        } catch (cancelled: CancellationException) {
                            // Not a save failure: let structured cancellation unwind instead
                            // of flashing the error banner.
                            throw cancelled
                        } catch (failure: Exception) {
                            saveFailed = true
                        } finally {
                            // Runs on success as well, so the flag is cleared even after onClose
                            // has been called.
                            saving = false
                        }
                    }
                }
            },
        )
    }
    // The dialog sits outside the Column so it is not laid out among the cards. Its value is
    // stored as-is, and the stepper bounds do not apply to it.
    if (showWeightInput) {
        WeightInputDialog(
            initialText = barMassKg.formatWeightKg(),
            onSave = { value ->
                barMassKg = value
                showWeightInput = false
            },
            onCancel = { showWeightInput = false },
        )
    }
}

@Composable
private fun EquipmentCard(content: @Composable () -> Unit) {
    // Background is applied before padding, so the rounded surface also fills the 18 dp inset
    // around the content.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(EquipmentDark.surface, RoundedCornerShape(18.dp))
            .padding(18.dp),
    ) {
        content()
    }
}

@Composable
private fun PlateAvailabilityRow(
    denomination: Double,
    available: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
) {
    // When disabled, a plain Modifier leaves the row with no click handling. clickable comes
    // before padding, so the vertical padding is also part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (enabled) Modifier.clickable(onClick = onToggle) else Modifier)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "${denomination.formatPlateKg()} кг",
            color = if (available) EquipmentDark.text else EquipmentDark.disabled,
            style = aiGymTypography.bodyLarge.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            ),
        )
        Spacer(Modifier.weight(1f))
        // The pill swaps colors on selection: it is light with dark text when the plate is
        // available, and a faint translucent white with secondary text when it is not.
        Text(
            text = if (available) "Есть" else "Нет",
            modifier = Modifier
                .background(
                    if (available) EquipmentDark.text else Color.White.copy(alpha = 0.07f),
                    CircleShape,
                )
                .padding(horizontal = 16.dp, vertical = 9.dp),
            color = if (available) EquipmentDark.background else EquipmentDark.secondary,
            style = aiGymTypography.bodyMedium.copy(
                fontSize = 13.5.sp,
                fontWeight = if (available) FontWeight.SemiBold else FontWeight.Medium,
            ),
        )
    }
}
