package com.renrerel.aigym.feature.program.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val OutcomeDark = Color(0xFF0A0A0B)
private val OutcomeText = Color(0xFFF4F3F1)
private val OutcomeAmber = Color(0xFFF2B23E)

@Composable
fun ProgramPendingScreen(
    message: String,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Top padding is zero because the header text applies its own 16dp top padding.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(OutcomeDark)
            .padding(start = 22.dp, top = 0.dp, end = 22.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("СОХРАНЯЕМ ПОДХОД", modifier = Modifier.padding(top = 16.dp), style = outcomeMono(11, FontWeight.Medium, 14), color = OutcomeText.copy(alpha = .48f))
        // Equal weights on this spacer and the one below split the free height evenly, so the
        // status block stays vertically centred between the header and the bottom action.
        Spacer(Modifier.weight(1f))
        Box(Modifier.size(12.dp).clip(CircleShape).background(OutcomeAmber))
        Text("Запись ожидает отправки", modifier = Modifier.padding(top = 14.dp), style = outcomeInter(30, FontWeight.SemiBold, 35), color = OutcomeText)
        Text(message, modifier = Modifier.padding(top = 12.dp), style = outcomeInter(15, FontWeight.Normal, 20), color = OutcomeText.copy(alpha = .6f))
        Spacer(Modifier.weight(1f))
        // With a null onRetry no button is drawn, and the lower spacer takes the freed height.
        if (onRetry != null) PrimaryOutcomeButton("Повторить отправку", onRetry)
    }
}

/**
 * Shown when requestedKg cannot be built from the saved plate set.
 */
@Composable
fun ProgramImpossibleLayoutScreen(
    requestedKg: String,
    nearestLowerKg: String?,
    onSetNearest: () -> Unit,
    onEditPlates: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(OutcomeDark)
            .padding(start = 22.dp, top = 0.dp, end = 22.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("ПОДХОД · РАСКЛАДКА", modifier = Modifier.padding(top = 16.dp), style = outcomeMono(11, FontWeight.Medium, 14), color = OutcomeText.copy(alpha = .48f))
        Spacer(Modifier.weight(1f))
        Box(Modifier.size(12.dp).clip(CircleShape).background(OutcomeAmber))
        Text("Нет точной раскладки", modifier = Modifier.padding(top = 14.dp), style = outcomeInter(28, FontWeight.SemiBold, 33), color = OutcomeText)
        // The description offers the nearest weight only when a button for it will be shown below,
        // so the text never suggests an action that is missing.
        val description = if (nearestLowerKg == null) {
            "Вес $requestedKg кг не собирается из сохранённого набора блинов. Измените доступный набор блинов."
        } else {
            "Вес $requestedKg кг не собирается из сохранённого набора блинов. Поставьте ближайший вес $nearestLowerKg кг или измените доступный набор блинов."
        }
        Text(description, modifier = Modifier.padding(top = 14.dp), style = outcomeInter(15, FontWeight.Normal, 19), color = OutcomeText.copy(alpha = .6f))
        Spacer(Modifier.weight(1f))
        if (nearestLowerKg != null) PrimaryOutcomeButton("Поставить $nearestLowerKg кг", onSetNearest)
        // Always shown, because when nearestLowerKg is null it is the only way forward from this
        // screen.
        OutcomeTextAction("Изменить набор блинов", OutcomeText, onEditPlates)
    }
}
