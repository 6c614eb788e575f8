/*
 * Models a program-driven set session as a closed family of immutable states: unconfigured, a
 * ready prescription, three capture phases sharing one attempt, assessment, manual entry, rest,
 * finished, a capture needing attention, and failure. Every state except Unconfigured carries the
 * ProgramScope. All states except Unconfigured and Failed also carry the session execution read.
 * Because the interface is sealed, a `when` over it can cover every case without an else branch.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.core.capture.CaptureSnapshot

sealed interface ProgramExecutionState {
    data object Unconfigured : ProgramExecutionState
    data class Ready(
        val scope: ProgramScope,
        val execution: SoloVbtSessionExecutionRead,
        val prescription: SoloVbtWorkPrescriptionRead,
    ) : ProgramExecutionState
    /**
     * Pairs the earlier load, kept as a string, with a refreshed prescription for the set at
     * nextIndex.
     */
    data class Stale(
        val scope: ProgramScope,
        val execution: SoloVbtSessionExecutionRead,
        val nextIndex: Int,
        val oldLoadKg: String,
        val refreshed: SoloVbtWorkPrescriptionRead,
    ) : ProgramExecutionState
    /**
     * Starting, Recording and Delivering have identical fields, so only the class tells these
     * capture phases apart.
     */
    data class Starting(
        val scope: ProgramScope,
        val execution: SoloVbtSessionExecutionRead,
        val prescription: SoloVbtWorkPrescriptionRead,
        val attempt: ProgramCaptureAttempt,
    ) : ProgramExecutionState
    data class Recording(
        val scope: ProgramScope,
        val execution: SoloVbtSessionExecutionRead,
        val prescription: SoloVbtWorkPrescriptionRead,
        val attempt: ProgramCaptureAttempt,
    ) : ProgramExecutionState
    data class Delivering(
        val scope: ProgramScope,
        val execution: SoloVbtSessionExecutionRead,
        val prescription: SoloVbtWorkPrescriptionRead,
        val attempt: ProgramCaptureAttempt,
    ) : ProgramExecutionState
    /**
     * Manual has the same fields as Assessment; the two differ only by type.
     */
    data class Assessment(
        val scope: ProgramScope,
        val execution: SoloVbtSessionExecutionRead,
        val prescription: SoloVbtWorkPrescriptionRead,
        val assessment: SoloVbtSetAssessmentRead,
    ) : ProgramExecutionState
    data class Manual(
        val scope: ProgramScope,
        val execution: SoloVbtSessionExecutionRead,
        val prescription: SoloVbtWorkPrescriptionRead,
        val assessment: SoloVbtSetAssessmentRead,
    ) : ProgramExecutionState
    /**
     * Stores both the end time and the rest length in seconds, plus the load for the set at
     * nextIndex as a string.
     */
    data class Rest(
        val scope: ProgramScope,
        val execution: SoloVbtSessionExecutionRead,
        val nextIndex: Int,
        val endsAtMillis: Long,
        val restSeconds: Int,
        val nextLoadKg: String,
    ) : ProgramExecutionState
    data class Finished(
        val scope: ProgramScope,
        val execution: SoloVbtSessionExecutionRead,
        val serverFinished: Boolean,
    ) : ProgramExecutionState
    data class Attention(
        val scope: ProgramScope,
        val execution: SoloVbtSessionExecutionRead,
        val snapshot: CaptureSnapshot,
    ) : ProgramExecutionState
    /**
     * The retained field is typed as the sealed interface, so the state held at the time of
     * failure survives inside it, and that state may itself be Failed.
     */
    data class Failed(
        val scope: ProgramScope,
        val message: String,
        val retained: ProgramExecutionState,
    ) : ProgramExecutionState
}
