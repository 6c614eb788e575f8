package com.renrerel.aigym.feature.program.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode

private val OutcomeDark = Color(0xFF0A0A0B)
private val OutcomeText = Color(0xFFF4F3F1)

@Composable
fun ProgramManualScreen(
    model: ProgramManualUi,
    onKeepCurrent: () -> Unit,
    onUseLoad: (String) -> Unit,
    onRepeat: () -> Unit,
    onFinish: () -> Unit,
    busy: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The choice and the typed weight reset whenever another set or weight is shown.
    var changeWeight by remember(model.ordinal, model.currentWeightKg) { mutableStateOf(false) }
    var manualWeight by remember(model.ordinal, model.currentWeightKg) { mutableStateOf(model.currentWeightKg) }
    val manualValid = validManualWeight(manualWeight)
    Column(modifier.fillMaxSize().background(OutcomeDark).padding(start = 22.dp, end = 22.dp, bottom = 40.dp)) {
        Text(
            "ПОДХОД ${model.ordinal} ИЗ ${model.total} · ${model.currentWeightKg} КГ",
            color = OutcomeText.copy(alpha = .48f),
            style = outcomeMono(11, FontWeight.Medium, 14),
            modifier = Modifier.padding(top = 16.dp),
        )
        Text("Выберите вес\nсами", color = OutcomeText, style = outcomeInter(30, FontWeight.Bold, 35), modifier = Modifier.padding(top = 16.dp))
        if (model.reasonText.isNotBlank()) {
            Text(
                model.reasonText,
                color = OutcomeText.copy(alpha = .60f),
                style = outcomeInter(15, FontWeight.Normal, 20),
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        // Taking the leftover height keeps the confirm button pinned below the scrolling options.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ManualOption(
                title = "Оставить ${model.currentWeightKg} кг",
                subtitle = "Записать следующий подход тем же весом",
                selected = !changeWeight,
                enabled = !busy,
            ) { changeWeight = false }
            // The step drops to one decimal with half-even rounding, then trailing zeros go and
            // the comma becomes the separator: 2.5 shows "2,5", 2.0 shows "2", and 1.25 shows
            // "1,2".
            ManualOption(
                title = "Указать другой вес",
                subtitle = "Шаг ${BigDecimal.valueOf(model.incrementKg).setScale(1, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString().replace('.', ',')} кг",
                selected = changeWeight,
                enabled = !busy,
            ) { changeWeight = true }
            // Hiding the stepper keeps the typed weight, so switching back shows the same value.
            if (changeWeight) {
                ManualStepper(
                    value = manualWeight,
                    step = model.incrementKg,
                    onValueChange = { manualWeight = it },
                    valid = manualValid,
                    enabled = !busy,
                )
            }
            // Finishing acts at once instead of becoming the selected choice, so the confirm
            // button never sees it.
            ManualOption(
                title = "Закончить тренировку",
                subtitle = model.completedSetsNote,
                selected = false,
                enabled = !busy,
                onClick = onFinish,
            )
        }
        // While "another weight" is chosen, confirming needs valid input. Every action is locked
        // while busy.
        PrimaryOutcomeButton(
            text = "Подтвердить выбор",
            onClick = { if (changeWeight) onUseLoad(manualWeight.trim().replace(',', '.')) else onKeepCurrent() },
            enabled = !busy && (!changeWeight || manualValid),
            modifier = Modifier.padding(top = 12.dp),
        )
        OutcomeTextAction("Повторить подход", OutcomeText, onRepeat, enabled = !busy)
    }
}
