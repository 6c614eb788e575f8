/*
 * Closed set of feedback events; only rep completion carries data, its count.
 */
package com.renrerel.aigym.feature.recording

sealed interface TrainingFeedbackDirective {
    data class RepCompleted(val count: Int) : TrainingFeedbackDirective
    data object Stop : TrainingFeedbackDirective
    data object StopVelocityLoss : TrainingFeedbackDirective
    data object ContinueSet : TrainingFeedbackDirective
}
