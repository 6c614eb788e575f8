/*
 * Shows the rest period between reps of a program. Its two text lines come from the program's
 * timer state. Auto-start is allowed only until the lifecycle owner has reported ON_STOP, which it
 * learns from an observer registered for as long as the screen is composed.
 */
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
    // Remembered, so it survives recomposition. Nothing here sets it back to false, so once set,
    // auto-start stays off while this screen remains composed.
    var pauseSeen by remember { mutableStateOf(false) }
    // Keyed on the lifecycle owner, so a new owner drops the old observer and registers a fresh
    // one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                pauseSeen = true
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps it from writing to this screen's state after the
        // screen leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // For example, currentRep 2 and targetReps 3 give 3 >= 3, so the next line announces the last
    // rep. With currentRep 1 it reads "повторение 2".
    RestScreen(
        endsAtMillis = endsAtMillis,
        repLine = "ПОВТОРЕНИЕ ${timerState.currentRep} ИЗ ${timerState.targetReps} · ЕЩЁ ${timerState.restSeconds} СЕК",
        nextLine = if (timerState.currentRep + 1 >= timerState.targetReps) {
            "следующий — <b>последнее повторение</b>, три негатива"
        } else {
            "следующий — <b>повторение ${timerState.currentRep + 1}</b>"
        },
        onAutoStart = { state = false; onExpired() },
        onSkip = { state = false; onSkip() },
        autoStartEnabled = !pauseSeen,
        modifier = modifier,
    )
}
