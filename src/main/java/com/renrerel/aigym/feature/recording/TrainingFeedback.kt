/*
 * Tracks one recording's rep count and velocity loss and sends feedback directives to a presenter
 * supplied through a composition local. A new recording key resets the presenter and the
 * remembered rep count. Velocity loss at or above the cap advises stopping once, and rep increases
 * produce either a stop or a rep-completed cue. The returned flag reports whether that
 * velocity-loss stop was advised.
 */
package com.renrerel.aigym.feature.recording

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * With the null default, no feedback is sent unless a provider supplies an environment.
 */
internal val LocalTrainingFeedback =
    staticCompositionLocalOf<TrainingFeedbackEnvironment?> { null }

@Composable
internal fun rememberLiveTrainingFeedback(
    recordingKey: Any,
    reps: Int,
    targetRange: IntRange?,
    velocityLossPercent: Double?,
    velocityLossCapPct: Double?,
): Boolean {
    val environment = LocalTrainingFeedback.current
    val previousReps = remember(recordingKey) { mutableIntStateOf(0) }
    val stopAdvised = remember(recordingKey) { mutableStateOf(false) }

    LaunchedEffect(recordingKey) {
        environment?.presenter?.reset()
        environment?.presenter?.prepare(environment.preferences())
    }

    // Runs on each new loss reading; with cap 20.0, a reading of 22.5 advises stopping, and the
    // flag keeps that from repeating.
    LaunchedEffect(recordingKey, velocityLossPercent) {
        if (velocityLossCapPct == null || velocityLossPercent == null || stopAdvised.value ||
            velocityLossCapPct <= 0.0 || velocityLossPercent < velocityLossCapPct
        ) {
            return@LaunchedEffect
        }
        stopAdvised.value = true
        environment?.presenter?.present(
            TrainingFeedbackDirective.StopVelocityLoss,
            environment.preferences(),
        )
    }

    LaunchedEffect(recordingKey, reps) {
        val previousRepCount = previousReps.intValue
        // Stored before the null check so the count stays current even with no presenter.
        previousReps.intValue = reps
        if (environment == null) return@LaunchedEffect
        when {
            // Going past the top of the target range from inside it advises stopping.
            targetRange != null &&
                previousRepCount in targetRange.first..targetRange.last &&
                reps > targetRange.last ->
                environment.presenter.present(
                    TrainingFeedbackDirective.Stop,
                    environment.preferences(),
                )

            // For range 8..10, going from 10 to 11 reps triggers Stop above, while 11 to 12
            // matches neither branch and stays silent.
            reps > previousRepCount && !stopAdvised.value && targetRange?.let { reps > it.last } != true ->
                environment.presenter.present(
                    TrainingFeedbackDirective.RepCompleted(reps),
                    environment.preferences(),
                )
        }
    }

    return stopAdvised.value
}
