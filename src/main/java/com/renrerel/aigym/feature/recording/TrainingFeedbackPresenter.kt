package com.renrerel.aigym.feature.recording

import com.renrerel.aigym.feature.settings.data.SignalPreferences

/** Emits a live signal to the current presentation channel. */
interface TrainingFeedbackPresenter {
    /**
     * Default does nothing. Called after reset when each recording starts.
     */
    fun prepare(preferences: SignalPreferences) {}
    fun present(directive: TrainingFeedbackDirective, preferences: SignalPreferences)
    fun reset()
}
