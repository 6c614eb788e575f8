package com.renrerel.aigym.feature.program.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.renrerel.aigym.feature.program.ProgramCompletionEvent
import com.renrerel.aigym.feature.program.ProgramCompletionState
import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramExecutionStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramState
import com.renrerel.aigym.feature.program.ProgramStore
import com.renrerel.aigym.feature.program.ProgramWeightStore
import com.renrerel.aigym.feature.program.ProgramWeightTarget
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import com.renrerel.aigym.feature.program.SoloVbtSessionSummaryRead
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Closes the innermost open layer first; leaves the route only when nothing is busy.
private fun handleBackPress(
    completionStore: ProgramCompletionStore,
    scope: ProgramScope,
    completionBusy: Boolean,
    executionBusy: Boolean,
    navigateBack: () -> Unit,
    weightHolder: ProgramRoutePresentationHolder,
    childActionHolder: ProgramRoutePresentationHolder,
    completion: State<ProgramCompletionState>,
    completionHolder: ProgramRoutePresentationHolder,
) {
    // Checked from the innermost layer outward, so one press closes only the topmost overlay. The
    // weight editor goes first, then the unavailable-child-action notice, then a pending finish
    // confirmation.
    when {
        weightHolder.weightTarget != null -> weightHolder.weightTarget = null
        childActionHolder.unavailableChildAction != null -> childActionHolder.unavailableChildAction = null
        completion.value is ProgramCompletionState.Confirming -> {
            completionStore.cancelFinish(scope)
            completionHolder.showCompletion = false
        }

        // While completion or execution work is busy, the press does nothing rather than leaving
        // the route mid-operation.
        !completionBusy && !executionBusy -> navigateBack()
    }
}

private fun dismissCompletion(onBack: () -> Unit, completionHolder: ProgramRoutePresentationHolder) {
    completionHolder.showCompletion = false
    onBack()
}

private fun onProgramStateAction(
    scope: CoroutineScope,
    state: ProgramState,
    programStore: ProgramStore,
    programScope: ProgramScope,
) {
    scope.launch {
        programStore.acceptExpectedState(programScope, state)
    }
}

private fun onWeightSubmit(
    scope: CoroutineScope,
    weightStore: ProgramWeightStore,
    programScope: ProgramScope,
    applyWeightResult: (SoloVbtSessionExecutionRead) -> Unit,
    weightSaving: MutableState<Boolean>,
    weightHolder: ProgramRoutePresentationHolder,
    execution: SoloVbtSessionExecutionRead,
    prescriptionId: String,
    kg: BigDecimal,
) {
    val target = ProgramWeightTarget(execution.trainingSessionId, prescriptionId)
    scope.launch {
        weightSaving.value = true
        val updated = weightStore.save(programScope, target, kg)
        weightSaving.value = false
        // A null result means the save did not apply, so the editor is reopened for the same
        // target to allow another try.
        if (updated != null) applyWeightResult(updated) else weightHolder.weightTarget = target
    }
}

private fun onCompletionFinished(
    scope: CoroutineScope,
    completionStore: ProgramCompletionStore,
    programScope: ProgramScope,
    childActionHolder: ProgramRoutePresentationHolder,
    completionHolder: ProgramRoutePresentationHolder,
    completed: SoloVbtSessionExecutionRead,
    anotherSet: Boolean,
) {
    scope.launch {
        // The completion view is shown again after finish returns, while the child-action notice
        // is cleared.
        completionStore.finish(programScope, completed, anotherSet)
        childActionHolder.unavailableChildAction = null
        completionHolder.showCompletion = true
    }
}

private fun onSessionSelected(
    scope: CoroutineScope,
    programStore: ProgramStore,
    programScope: ProgramScope,
    sessionId: String,
) {
    scope.launch {
        programStore.selectSession(programScope, sessionId)
    }
}

private fun onProgramRetry(
    scope: CoroutineScope,
    programStore: ProgramStore,
    programScope: ProgramScope,
) {
    scope.launch { programStore.retry(programScope) }
}

private fun onProgramRefresh(
    scope: CoroutineScope,
    programStore: ProgramStore,
    programScope: ProgramScope,
) {
    scope.launch { programStore.refresh(programScope) }
}

private fun onWeightResult(
    programStore: ProgramStore,
    programScope: ProgramScope,
    executionStore: ProgramExecutionStore?,
    completionStore: ProgramCompletionStore,
    weightStore: ProgramWeightStore,
    scope: CoroutineScope,
    completionHolder: ProgramRoutePresentationHolder,
    weightHolder: ProgramRoutePresentationHolder,
    updated: SoloVbtSessionExecutionRead,
) {
    val accepted = programStore.acceptUpdatedExecution(programScope, updated)
    executionStore?.refreshCurrent(updated)
    // Completion data depends on the execution, so it is dropped and reconfigured for the current
    // scope.
    completionStore.invalidate()
    completionStore.configure(programScope)
    weightStore.invalidate()
    completionHolder.showCompletion = false
    weightHolder.weightTarget = null
    // If the store rejects the updated execution, a full refresh is used instead to resync the
    // program.
    if (!accepted) scope.launch { programStore.refresh(programScope) }
}

private fun onExecutionFinished(
    scope: CoroutineScope,
    completionStore: ProgramCompletionStore,
    programScope: ProgramScope,
    weightHolder: ProgramRoutePresentationHolder,
    completionHolder: ProgramRoutePresentationHolder,
    execution: SoloVbtSessionExecutionRead,
) {
    scope.launch {
        // The overlays change only after requestFinish returns, so the completion view opens with
        // the request already issued.
        completionStore.requestFinish(programScope, execution)
        weightHolder.weightTarget = null
        completionHolder.showCompletion = true
    }
}

/**
 * Unconfigured is the only state without a scope.
 */
private fun ProgramCompletionState.scopeOrNull(): ProgramScope? = when (this) {
    ProgramCompletionState.Unconfigured -> null
    is ProgramCompletionState.Loading -> scope
    is ProgramCompletionState.Ready -> scope
    is ProgramCompletionState.Confirming -> scope
    is ProgramCompletionState.Finished -> scope
    is ProgramCompletionState.Failed -> scope
}

/**
 * True only for an "ACTIVE" session where at least one work prescription has no matching
 * assessment. With no work prescriptions it is false.
 */
private fun SoloVbtSessionExecutionRead.isActiveAndUnfinished(): Boolean {
    return state == "ACTIVE" && workPrescriptions.any { prescription ->
        assessments.none { item -> item.prescriptionId == prescription.prescriptionId }
    }
}

private fun ProgramCompletionEvent.scopeOrNull(): ProgramScope = when (this) {
    is ProgramCompletionEvent.Finished -> scope
    is ProgramCompletionEvent.Advanced -> scope
    is ProgramCompletionEvent.Reopened -> scope
}

private fun completionSummaryUi(summary: SoloVbtSessionSummaryRead): ProgramSessionSummaryUi =
    ProgramSessionSummaryUi(
        completion = if (summary.completion == "FULL") ProgramSummaryCompletion.Full else ProgramSummaryCompletion.Partial,
        exerciseName = "Жим лёжа",
        programSessionOrdinal = summary.programSessionOrdinal,
        programSessionTotal = summary.programSessionTotal,
        completedSets = summary.completedSets,
        targetSets = summary.sets.size,
        tonnageKg = summary.tonnageKg.toInt(),
        sets = summary.sets.map { set ->
            ProgramSummarySetUi(
                ordinal = set.ordinal,
                weightLabel = set.actualLoadKg.displayKg(),
                reps = set.acceptedRepCount,
                decisionLabel = assessmentSummaryLabel(set.assessmentDecision),
            )
        },
    )

/**
 * Any unrecognised decision falls back to the no-decision label.
 */
private fun assessmentSummaryLabel(decision: String): String = when (decision) {
    "CONTINUE" -> "Продолжаем"
    "ADJUST_NEXT_SET" -> "Снижаем"
    "STOP_CURRENT_SET" -> "Стоп"
    "MANUAL_CHOICE_REQUIRED" -> "Ручной выбор"
    else -> "Нет решения"
}

@Composable
private fun CompletionSummaryContent(
    summary: SoloVbtSessionSummaryRead,
    isBusy: Boolean,
    onDone: () -> Unit,
    onAnotherSet: () -> Unit,
    onReopen: () -> Unit,
    canReopen: Boolean = true,
    statusMessage: String? = null,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier,
) {
    // Arguments are passed positionally. onDone, onAnotherSet and onReopen share a type, so
    // reordering the screen's parameters would swap them without a compile error.
    ProgramSessionSummaryScreen(
        completionSummaryUi(summary),
        isBusy,
        onDone,
        onAnotherSet,
        onReopen,
        canReopen,
        statusMessage,
        onRetry,
        modifier,
    )
}
