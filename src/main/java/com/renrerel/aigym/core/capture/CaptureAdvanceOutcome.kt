package com.renrerel.aigym.core.capture

import com.renrerel.aigym.feature.directcalibration.DirectCalibrationRead
import com.renrerel.aigym.feature.home.context.CalibrationRead
import com.renrerel.aigym.feature.program.SoloVbtSetAssessmentRead
import com.renrerel.aigym.feature.progress.repmax.RepMaxAttemptRead
import java.util.UUID

/**
 * The per-mode result a capture work set returns after it persists.
 */
sealed interface CaptureAdvanceOutcome {
    /** Calibration work set measurements; may be absent. */
    data class Calibration(val value: CalibrationRead?) : CaptureAdvanceOutcome
    /** Direct calibration work set result. */
    data class DirectCalibration(val value: DirectCalibrationRead) : CaptureAdvanceOutcome
    /** Solo PR work set attempt. */
    data class RepMax(val value: RepMaxAttemptRead) : CaptureAdvanceOutcome
    /** Warm-up work set ordinal. */
    data class WarmupRecorded(val ordinal: Int) : CaptureAdvanceOutcome
    /** Measurement work set. */
    data class MeasurementRecorded(val sessionId: UUID, val setId: UUID) : CaptureAdvanceOutcome
    /** Recorded free set. */
    data class FreeSetRecorded(val setId: UUID) : CaptureAdvanceOutcome
    /** Solo VBT work set assessment. */
    data class Assessment(val value: SoloVbtSetAssessmentRead) : CaptureAdvanceOutcome
}
