/*
 * Models the warmup ladder as a sealed set of states, where Starting, Recording, Attention and
 * Delivering each carry the Ready data plus the rung in play, so scope, execution, prescription,
 * equipment and rungs carry through each capture step.
 */
package com.renrerel.aigym.feature.freeset

import com.renrerel.aigym.core.capture.CaptureSnapshot
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import com.renrerel.aigym.feature.program.SoloVbtWorkPrescriptionRead
import com.renrerel.aigym.feature.settings.equipment.EquipmentProfileRead

sealed interface WarmupLadderState {
    /**
     * Holds no scope, unlike Loading, so nothing is known about the program yet.
     */
    data object Unconfigured : WarmupLadderState

    data class Loading(
        val scope: ProgramScope,
    ) : WarmupLadderState

    /**
     * Bundles what the later states need, so they hold this instance rather than copying its
     * fields.
     */
    data class Ready(
        val scope: ProgramScope,
        val execution: SoloVbtSessionExecutionRead,
        val prescription: SoloVbtWorkPrescriptionRead,
        val equipment: EquipmentProfileRead,
        val rungs: List<WarmupRung>,
    ) : WarmupLadderState

    data class Starting(
        val ready: Ready,
        val rung: WarmupRung,
        val attempt: WarmupCaptureAttempt,
    ) : WarmupLadderState

    data class Recording(
        val ready: Ready,
        val rung: WarmupRung,
        val attempt: WarmupCaptureAttempt,
    ) : WarmupLadderState

    /**
     * Carries a CaptureSnapshot instead of a WarmupCaptureAttempt, so code reading the attempt
     * must handle this case apart.
     */
    data class Attention(
        val ready: Ready,
        val rung: WarmupRung,
        val snapshot: CaptureSnapshot,
    ) : WarmupLadderState

    data class Delivering(
        val ready: Ready,
        val rung: WarmupRung,
        val attempt: WarmupCaptureAttempt,
    ) : WarmupLadderState

    /** Holds the state that was current when the failure happened, plus its message. */
    data class Failed(
        val retained: WarmupLadderState,
        val message: String,
    ) : WarmupLadderState
}
