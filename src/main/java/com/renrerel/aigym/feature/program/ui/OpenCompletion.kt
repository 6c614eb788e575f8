package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramCompletionState
import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import kotlin.reflect.KMutableProperty0

/**
 * Shows the completion panel and opens the completion store for the completed execution.
 * When the execution was opened and the server has not finished the session yet, requests the
 * finish. Otherwise, unless the store is Ready or the server already finished, hides the
 * completion panel and records the unavailable action message.
 */
internal suspend fun openCompletion(
    completionStore: ProgramCompletionStore,
    scope: ProgramScope,
    completed: SoloVbtSessionExecutionRead,
    serverFinished: Boolean,
    showCompletion: KMutableProperty0<Boolean>,
    unavailableChildAction: KMutableProperty0<String?>,
) {
    var completionVisible by showCompletion
    var unavailableAction by unavailableChildAction
    // Set before openExecution suspends, so the panel is visible while it runs.
    completionVisible = true
    val opened = completionStore.openExecution(scope, completed.trainingSessionId)
    if (!opened || serverFinished) {
        // A Ready state or a server-side finish keeps the panel open even when openExecution
        // returned false.
        if (
            completionStore.state.value !is ProgramCompletionState.Ready &&
            !serverFinished
        ) {
            completionVisible = false
            unavailableAction = "Не удалось открыть итог тренировки."
        }
    } else {
        // Reached only when openExecution succeeded and the server has not finished.
        completionStore.requestFinish(scope)
    }
}
