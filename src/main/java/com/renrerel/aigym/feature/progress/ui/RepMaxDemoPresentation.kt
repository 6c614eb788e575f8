/*
 * Renders each rep-max screen from a named visual state, using fixed demo values in place of real
 * data. A string is first parsed into a state; the host then draws the chrome and composes exactly
 * one screen for that state. Only RULES uses the passed weight, message and onStart, and every
 * cancel, close or continue action goes to onClose.
 */
package com.renrerel.aigym.feature.progress.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.math.BigDecimal

/**
 * Matching ignores case because of lowercase(), so "New_Record" also works; null input and unknown
 * names both give null.
 */
internal fun parseRepMaxVisualState(raw: String?): RepMaxVisualState? = when (raw?.lowercase()) {
    "rules" -> RepMaxVisualState.RULES
    "pending" -> RepMaxVisualState.PENDING
    "new_record" -> RepMaxVisualState.NEW_RECORD
    "weaker_result" -> RepMaxVisualState.WEAKER_RESULT
    "confirmation" -> RepMaxVisualState.CONFIRMATION
    else -> null
}

@Composable
internal fun DemoRepMaxRouteHost(
    state: RepMaxVisualState,
    weight: BigDecimal,
    onWeightChange: (BigDecimal) -> Unit,
    onStart: () -> Unit,
    onClose: () -> Unit,
    message: String?,
) {
    RepMaxChrome(true)
    when (state) {
        RepMaxVisualState.RULES -> RepMaxRulesScreen(
            weightKg = weight,
            onWeightChange = onWeightChange,
            onStartRecording = onStart,
            onCancel = onClose,
            message = message,
        )
        RepMaxVisualState.PENDING -> RepMaxRouteMessage("Попытка ожидает отправки.", null, onClose, Modifier)
        // Fixed values that agree: 100 minus the prior 95 gives the delta of 5.
        RepMaxVisualState.NEW_RECORD -> RepMaxResultScreen(
            isNewRecord = true,
            estimateKg = BigDecimal("100"),
            priorRecordKg = BigDecimal("95"),
            deltaKg = BigDecimal("5"),
            onContinue = onClose,
        )
        // The estimate of 95 is below the prior 100, and the delta is passed as zero rather than
        // -5.
        RepMaxVisualState.WEAKER_RESULT -> RepMaxResultScreen(
            isNewRecord = false,
            estimateKg = BigDecimal("95"),
            priorRecordKg = BigDecimal("100"),
            deltaKg = BigDecimal.ZERO,
            onContinue = onClose,
        )
        RepMaxVisualState.CONFIRMATION -> {
            // Kept only while this branch is composed. Switching to another state and back
            // restarts at 3 reps, not accepted.
            var reps by remember { mutableStateOf<Int?>(3) }
            var accepted by remember { mutableStateOf(false) }
            // Detected reps stay fixed at 3, while confirmed reps start equal and follow edits;
            // the nullable Int lets the screen clear them.
            RepMaxConfirmationScreen(
                detectedReps = 3,
                confirmedReps = reps,
                nearFailureDeclared = accepted,
                onRepsChange = { reps = it },
                onNearFailureChange = { accepted = it },
                onConfirm = onClose,
                onCancel = onClose,
            )
        }
    }
}
