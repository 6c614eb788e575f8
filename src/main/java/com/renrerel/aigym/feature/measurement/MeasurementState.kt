/*
 * Immutable screen state for measurement, holding the route, loaded sessions, the selection, local
 * drafts, outbox counters and a bench analysis state. Its three derived flags all require not
 * loading and no pending refresh.
 */
package com.renrerel.aigym.feature.measurement

import com.renrerel.aigym.feature.history.HistoryStore

/**
 * The defaults describe an empty list screen with no scope, a 60 kg bench press and idle analysis.
 */
data class MeasurementState(
    val scope: MeasurementScope? = null,
    val route: MeasurementRoute = MeasurementRoute.List,
    val sessions: List<MeasurementSessionRead> = emptyList(),
    val selectedSession: MeasurementSessionRead? = null,
    val isLoading: Boolean = false,
    val error: MeasurementFailure? = null,
    val canLoadMore: Boolean = false,
    val benchAnalysis: HistoryStore.AnalysisState = HistoryStore.AnalysisState.Idle,
    val weightKg: Double = 60.0,
    val exercise: MeasurementExercise = MeasurementExercise.BENCH_PRESS,
    val refreshRequired: Boolean = false,
    val interrupted: MeasurementInterruptedRecording? = null,
    val interruptedBusy: Boolean = false,
    val interruptedMessage: String? = null,
    val localDraft: LocalMeasurementDraft? = null,
    val localDrafts: List<LocalMeasurementDraft> = emptyList(),
    val pendingDeliveryCount: Int = 0,
    val retainedLocalDraftCount: Int = 0,
    val outboxRevision: Long = 0L,
    val showingCachedPresentation: Boolean = false,
) {
    /**
     * With no selected session the safe-call yields null, which never equals "ACTIVE", so the flag
     * is false.
     */
    val canContinueSelectedSession: Boolean
        get() = !isLoading && !refreshRequired && selectedSession?.status == "ACTIVE"

    // A set can be prepared for an active session or for a local draft that is neither bound nor finishing.
    val canPrepareSet: Boolean
        get() = !isLoading && !refreshRequired &&
            (selectedSession?.status == "ACTIVE" ||
                (localDraft != null && !localDraft.isBound && !localDraft.finishRequested))

    /**
     * This is the same test as canContinueSelectedSession, so a local draft alone never enables
     * finishing, unlike canPrepareSet.
     */
    val canFinish: Boolean
        get() = !isLoading && !refreshRequired && selectedSession?.status == "ACTIVE"
}
