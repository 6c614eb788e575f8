/*
 * Private event handlers for a program screen, each launching one coroutine in the caller's scope
 * so that a suspending store call runs outside the UI callback. Program-level actions such as
 * accepting a state, selecting a session, retrying or refreshing only forward to ProgramStore. The
 * weight and completion handlers also write ProgramRoutePresentationHolder fields or a
 * MutableState, and they do so only after the store call has returned.
 */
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
    // The target pairs the execution's training session id with the prescription id and is built
    // before launching, so the same pair is sent to the store and kept on a null result.
    val target = ProgramWeightTarget(execution.trainingSessionId, prescriptionId)
    scope.launch {
        // The flag stays true while the suspending save runs and is reset once it returns.
        weightSaving.value = true
        val updated = weightStore.save(programScope, target, kg)
        weightSaving.value = false
        // A non-null result is a fresh execution handed to the caller, while null puts the target
        // back into the holder.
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
        completionStore.finish(programScope, completed, anotherSet)
        // Any pending unavailable child action is dropped only after finish returns, just before
        // the completion view is shown.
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

private fun onExecutionFinished(
    scope: CoroutineScope,
    completionStore: ProgramCompletionStore,
    programScope: ProgramScope,
    weightHolder: ProgramRoutePresentationHolder,
    completionHolder: ProgramRoutePresentationHolder,
    execution: SoloVbtSessionExecutionRead,
) {
    scope.launch {
        completionStore.requestFinish(programScope, execution)
        // Clearing the weight target after requestFinish means the weight entry and the completion
        // view are not both set.
        weightHolder.weightTarget = null
        completionHolder.showCompletion = true
    }
}
