package com.renrerel.aigym.feature.program.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.foundation.layout.Spacer

private val OutcomeDark = Color(0xFF0A0B0B)

private val OutcomeText = Color(0xFFF4F3F1)

private val OutcomeAmber = Color(0xFFF2B23E)

/**
 * «Обновление плана»: назначенный вес изменился на сервере. Пользователь
 * либо принимает новый вес, либо оставляет прежний.
 */
@Composable
fun ProgramStaleScreen(
    oldLoad: String,
    newLoad: String,
    onAcceptNew: () -> Unit,
    onKeepOld: () -> Unit,
    busy: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(OutcomeDark)
            .padding(start = 22.dp, end = 22.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            "ПОДХОД · ОБНОВЛЕНИЕ ПЛАНА",
            modifier = Modifier.padding(top = 16.dp),
            color = OutcomeText.copy(alpha = 0.48f),
            style = outcomeMono(11, FontWeight.Medium, 14),
        )
        // The two equal-weight spacers split the free height evenly, centring the message block
        // between the header and the buttons.
        Spacer(Modifier.weight(1f))
        Column {
            Box(Modifier.size(12.dp).clip(CircleShape).background(OutcomeAmber))
            Text(
                "План обновлён",
                modifier = Modifier.padding(top = 14.dp),
                color = OutcomeText,
                style = outcomeInter(28, FontWeight.SemiBold, 33),
            )
            // The loads are inserted as given and "кг" is appended, so callers pass the bare
            // number without a unit.
            Text(
                "На сервере изменился назначенный вес: " +
                    "с $oldLoad кг на $newLoad кг.",
                modifier = Modifier.padding(top = 14.dp),
                color = OutcomeText.copy(alpha = 0.6f),
                style = outcomeInter(15, FontWeight.Normal, 20),
            )
        }
        Spacer(Modifier.weight(1f))
        // Both choices are disabled together while busy, so only one of accept or keep can be sent
        // at a time.
        PrimaryOutcomeButton(
            "Принять новый вес ($newLoad кг)",
            onAcceptNew,
            !busy,
        )
        OutcomeTextAction(
            "Оставить прежний ($oldLoad кг)",
            OutcomeText,
            onKeepOld,
            !busy,
        )
    }
}

/**
 * Экран отдыха между подходами. При переходе в ON_STOP автостарт подхода
 * по окончании отдыха отключается.
 */
@Composable
fun ProgramRestScreen(
    program: Program,
    progress: ProgramProgress,
    endsAtMillis: Long,
    onSkip: () -> Unit,
    onExpired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val timerState = program.timerState
    val lifecycleOwner = LocalLifecycleOwner.current
    var state by remember { mutableStateOf(false) }
    var pauseSeen by remember { mutableStateOf(false) }
    // Keyed on the lifecycle owner, so a new owner gets its own observer and the old one is
    // removed on dispose rather than left registered.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // This flag is never cleared while the screen stays composed, so auto-start
                // remains off even after the app returns to the foreground.
                pauseSeen = true
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Auto-start is allowed only if no ON_STOP has been seen since this screen entered
    // composition.
    RestScreen(
        endsAtMillis = endsAtMillis,
        repLine = "ПОВТОРЕНИЕ ${timerState.currentRep} ИЗ ${timerState.targetReps} · ЕЩЁ ${timerState.restSeconds} СЕК",
        nextLine = "следующий — <b>последнее повторение</b>, три негатива",
        onAutoStart = { state = false; onExpired() },
        onSkip = { state = false; onSkip() },
        autoStartEnabled = !pauseSeen,
        modifier = modifier,
    )
}
