/*
 * Adapts the training feedback service to a Compose DisposableEffect result, so the service shuts
 * down when the effect leaves composition.
 */
package com.renrerel.aigym.feature.home.presentation

import androidx.compose.runtime.DisposableEffectResult
import com.renrerel.aigym.feature.recording.AndroidTrainingFeedbackService

internal class TrainingFeedbackDisposable(
    private val trainingFeedbackService: AndroidTrainingFeedbackService
) : DisposableEffectResult {
    override fun dispose() {
        trainingFeedbackService.shutdown()
    }
}
