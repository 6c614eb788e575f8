/*
 * Pairs a feedback presenter with a function supplying current signal preferences.
 */
package com.renrerel.aigym.feature.recording

import com.renrerel.aigym.feature.settings.data.SignalPreferences

class TrainingFeedbackEnvironment(
    val presenter: TrainingFeedbackPresenter,
    val preferences: () -> SignalPreferences,
)
