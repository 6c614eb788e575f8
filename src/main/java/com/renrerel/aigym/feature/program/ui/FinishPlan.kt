package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramCompletionState
import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import kotlin.reflect.KMutableProperty0

/**
 * Shows the completion panel and requests the finish. If the current Ready state does not
 * belong to this scope and execution, opens the execution first through
 * [ProgramCompletionStore.openExecution]; when that fails, hides the completion panel, records
 * the unavailable action message and does not request the finish.
 */
internal suspend fun finishPlan(
    completionStore: ProgramCompletionStore,
    scope: ProgramScope,
    execution: SoloVbtSessionExecutionRead,
    showCompletion: KMutableProperty0<Boolean>,
    unavailableChildAction: KMutableProperty0<String?>,
) {
    var completionVisible by showCompletion
    var unavailableAction by unavailableChildAction
    // Shown up front and hidden again only if the reopen fails.
    completionVisible = true
    // A Ready state counts only when both its scope and training session id match. Otherwise the
    // execution is reopened before finishing.
    val current = completionStore.state.value
    val matches = current is ProgramCompletionState.Ready &&
        current.scope == scope &&
        current.execution.trainingSessionId == execution.trainingSessionId
    if (!matches) {
        if (!completionStore.openExecution(scope, execution.trainingSessionId)) {
            completionVisible = false
            unavailableAction =
                "Не удалось открыть актуальный план завершения. Тренировка не изменена."
            // Returning here skips requestFinish, so a failed open leaves the training unchanged.
            return
        }
    }
    completionStore.requestFinish(scope)
}
