/*
 * Models the free-set flow as a closed set of immutable states, so a `when` over FreeSetState must
 * cover every case. All states but Unconfigured and Failed carry a ProgramScope, and most carry
 * either a FreeSetAttempt or an AcceptedSetRead.
 */
package com.renrerel.aigym.feature.freeset

import com.renrerel.aigym.core.capture.CaptureSnapshot
import com.renrerel.aigym.feature.program.ProgramScope

import java.math.BigDecimal
import java.util.UUID

sealed interface FreeSetState {
    data object Unconfigured : FreeSetState
    /**
     * Along with Summary, AnalysisRetry and AnalysisUnavailable, this is one of only four states
     * holding linkage and quickOnly.
     */
    data class Preparation(
        val scope: ProgramScope,
        val linkage: FreeSetTrainingLinkage,
        val quickOnly: Boolean,
        val selectedWeightKg: BigDecimal,
        val flowId: UUID,
    ) : FreeSetState
    data class Starting(val scope: ProgramScope, val attempt: FreeSetAttempt) : FreeSetState
    data class Recording(val scope: ProgramScope, val attempt: FreeSetAttempt) : FreeSetState
    data class Attention(val scope: ProgramScope, val snapshot: CaptureSnapshot) : FreeSetState
    data class Delivering(val scope: ProgramScope, val attempt: FreeSetAttempt) : FreeSetState
    /**
     * quick may be null; quickOnly defaults to false here but to true in the two analysis states
     * below.
     */
    data class Summary(
        val scope: ProgramScope,
        val accepted: AcceptedSetRead,
        val quick: QuickSetAnalysisRead?,
        val linkage: FreeSetTrainingLinkage = FreeSetTrainingLinkage(),
        val quickOnly: Boolean = false,
    ) : FreeSetState
    data class ReportRetry(
        val scope: ProgramScope,
        val attempt: FreeSetAttempt,
        val acceptedSetId: String,
    ) : FreeSetState
    data class AnalysisRetry(
        val scope: ProgramScope,
        val accepted: AcceptedSetRead,
        val acceptedSetId: String,
        val linkage: FreeSetTrainingLinkage = FreeSetTrainingLinkage(),
        val quickOnly: Boolean = true,
    ) : FreeSetState
    data class AnalysisUnavailable(
        val scope: ProgramScope,
        val accepted: AcceptedSetRead,
        val reason: String,
        val linkage: FreeSetTrainingLinkage = FreeSetTrainingLinkage(),
        val quickOnly: Boolean = true,
    ) : FreeSetState
    /**
     * retained may be any FreeSetState, including another Failed.
     */
    data class Failed(val retained: FreeSetState, val message: String) : FreeSetState
}
