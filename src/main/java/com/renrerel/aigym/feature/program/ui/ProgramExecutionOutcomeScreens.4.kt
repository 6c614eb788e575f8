package com.renrerel.aigym.feature.program.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

@Composable
fun ProgramRestScreen(
    model: ProgramRestUi,
    onStartNext: () -> Unit,
    onRepeat: () -> Unit,
    onFinish: () -> Unit,
    busy: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Recomputed every second from the rest end time.
    val remaining by produceState(initialValue = remainingSeconds(model.endsAtMillis), model.endsAtMillis) {
        // Ticks once a second and restarts when endsAtMillis changes; the loop is cancelled when
        // this screen leaves composition.
        while (true) {
            value = remainingSeconds(model.endsAtMillis)
            delay(1_000L)
        }
    }
    // Keyed on endsAtMillis, so a new rest period starts with the dialog closed and the background
    // flag cleared.
    var showEarlyStartDialog by remember(model.endsAtMillis) { mutableStateOf(false) }
    var wasBackgrounded by remember(model.endsAtMillis) { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current
    // Notes when the app leaves the foreground during the rest.
    DisposableEffect(lifecycle, model.endsAtMillis) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Only ON_STOP counts, when the screen is no longer visible; a pause alone, such
                // as a system dialog over the app, does not.
                Lifecycle.Event.ON_STOP -> wasBackgrounded = true
                else -> Unit
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }
    // Only an exact zero counts as ready.
    val ready = remaining == 0
    Column(modifier.fillMaxSize().background(OutcomeDark).padding(start = 22.dp, end = 22.dp, bottom = 40.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("ОТДЫХ", color = OutcomeText.copy(alpha = .48f), style = outcomeMono(11, FontWeight.Medium, 14))
            Text("ПОДХОД ${model.nextOrdinal} ИЗ ${model.total}", color = OutcomeText.copy(alpha = .48f), style = outcomeMono(11, FontWeight.Medium, 14))
        }
        // The flag raised here and a notice from the model both show the line; the model's text
        // wins when present.
        if (wasBackgrounded || model.backgroundNotice != null) {
            Text(
                model.backgroundNotice ?: "Пока приложение было в фоне, отдых шёл по таймеру.",
                Modifier.padding(top = 16.dp),
                color = OutcomeGreen,
                style = outcomeInter(14, FontWeight.Normal, 19),
            )
        }
        // The weighted scrolling column takes the free height, keeping the buttons below it at the
        // bottom on short screens.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        RestRing(remaining, model.restSeconds, Modifier.padding(top = 48.dp))
        Text(if (ready) "Можно начинать" else "Отдыхаем", Modifier.padding(top = 22.dp), color = if (ready) OutcomeGreen else OutcomeText, style = outcomeInter(24, FontWeight.SemiBold, 29))
        Column(Modifier.fillMaxWidth().padding(top = 42.dp).clip(RoundedCornerShape(18.dp)).background(OutcomeSurface).padding(18.dp)) {
            Text("СЛЕДУЮЩИЙ ПОДХОД", color = OutcomeText.copy(alpha = .48f), style = outcomeMono(10, FontWeight.Medium, 12))
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                Text(model.nextWeightKg, color = OutcomeText, style = outcomeMetric32())
                Text(" кг", color = OutcomeText.copy(alpha = .6f), style = outcomeInter(15, FontWeight.SemiBold, 18))
            }
        }
        }
        // Disabled until the rest ends or while busy; starting earlier goes through the
        // confirmation dialog.
        PrimaryOutcomeButton("Начать подход ${model.nextOrdinal}", onStartNext, ready && !busy, Modifier.padding(top = 12.dp))
        // Offered only while the timer is still running.
        if (!ready) OutcomeTextAction("Начать раньше", OutcomeText, { showEarlyStartDialog = true }, !busy)
        OutcomeTextAction("Повторить предыдущий подход", OutcomeText, onRepeat, !busy)
        OutcomeTextAction("Закончить тренировку", OutcomeText.copy(alpha = .62f), onFinish, !busy)
    }
    if (showEarlyStartDialog) {
        AlertDialog(
            onDismissRequest = { showEarlyStartDialog = false },
            title = { Text("Начать досрочно?") },
            text = { Text("Таймер останется закреплённым, а выполненные подходы сохранятся.") },
            confirmButton = {
                Text("Начать", Modifier.clickable { showEarlyStartDialog = false; onStartNext() }.padding(12.dp), color = OutcomeGreen, style = outcomeInter(15, FontWeight.SemiBold, 20))
            },
            dismissButton = { Text("Отмена", Modifier.clickable { showEarlyStartDialog = false }.padding(12.dp), color = OutcomeText, style = outcomeInter(15, FontWeight.Medium, 20)) },
            containerColor = OutcomeSurface,
            titleContentColor = OutcomeText,
            textContentColor = OutcomeText.copy(alpha = .7f),
        )
    }
}

private val OutcomeDark = Color(0xFF0A0A0B)

private val OutcomeText = Color(0xFFF4F3F1)

private val OutcomeSurface = Color(0xFF16161A)

private val OutcomeGreen = Color(0xFF6BE39A)
