package com.renrerel.aigym.feature.program.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.renrerel.aigym.feature.program.ProgramCompletionIntent
import com.renrerel.aigym.feature.program.ProgramCompletionRetained
import com.renrerel.aigym.feature.program.ProgramCompletionState
import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramFailure
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead

/**
 * Renders one screen per completion state; a Finished state requests advancing at most once per
 * training session.
 */
@Composable
private fun CompletionContent(state: ProgramCompletionState, scope: ProgramScope, completionStore: ProgramCompletionStore, onClose: () -> Unit, onAnotherSetUnavailable: () -> Unit, onAdjustWeight: (SoloVbtSessionExecutionRead, String) -> Unit, onCancelFinish: () -> Unit, modifier: Modifier) {
    val coroutineScope = rememberCoroutineScope()
    // Session for which advancing has already been requested, so it is requested only once.
    var advancedSessionId by remember(scope) { mutableStateOf<String?>(null) }
    // Returning to Ready clears the record, so a later Finished state for the same session can
    // request advancing again.
    LaunchedEffect(state) {
        if (state is ProgramCompletionState.Ready) advancedSessionId = null
    }
    when (state) {
        // An unconfigured store renders nothing.
        ProgramCompletionState.Unconfigured -> Unit
        is ProgramCompletionState.Confirming -> ProgramFinishConfirmationScreen(
            completedAssessments = state.prompt.completedAssessments,
            prescriptionCount = state.prompt.prescriptionCount,
            isFinishing = false,
            onBack = onCancelFinish,
            onConfirm = { coroutineScope.completionContentFinishPlan(completionStore, scope) },
            modifier = modifier,
        )
        is ProgramCompletionState.Ready -> CompletionPlan(
            execution = state.execution,
            isSending = false,
            onFinishTraining = { coroutineScope.completionContentFinishPlan(completionStore, scope) },
            onAddSet = onAnotherSetUnavailable,
            onAdjustWeight = onAdjustWeight,
            modifier = modifier,
        )
        is ProgramCompletionState.Finished -> {
            val trainingSessionId = state.execution.trainingSessionId
            // Keyed by session id, so changes to the advancing or reopening flags of the same
            // session do not relaunch this effect.
            LaunchedEffect(trainingSessionId) {
                if (!state.advancing && !state.reopening && advancedSessionId != state.execution.trainingSessionId) {
                    // Recorded before the suspending call, so if the Finished branch is left and
                    // re-entered for this session, the check above stops a second request.
                    advancedSessionId = state.execution.trainingSessionId
                    completionStore.advance(scope)
                }
            }
            // The summary shows as busy while either advancing or reopening is in progress.
            CompletionSummaryContent(summary = state.summary, isAdvancing = state.advancing || state.reopening, onClose = onClose, onAnotherSetUnavailable = onAnotherSetUnavailable, onNext = { coroutineScope.completionContentLambda7(completionStore, scope) }, modifier = modifier)
        }
        is ProgramCompletionState.Loading -> when (val retained = state.retained) {
            is ProgramCompletionRetained.Finished -> CompletionSummaryContent(summary = retained.summary, isAdvancing = true, onClose = onClose, onAnotherSetUnavailable = onAnotherSetUnavailable, onNext = { coroutineScope.completionContentLambda8(completionStore, scope) }, modifier = modifier)
            else -> ProgramLoadingScreen(modifier)
        }
        is ProgramCompletionState.Failed -> when (val retained = state.retained) {
            is ProgramCompletionRetained.Execution, null -> {
                // Only the title depends on the failure kind; message and action depend solely on
                // whether a refresh is required.
                val title = if (state.error == ProgramFailure.UNAUTHORIZED) "Нужно войти заново" else "Тренировка пока недоступна"
                val message = if (state.refreshRequired) "Статус тренировки изменился. Обновите данные, прежде чем продолжить." else "Не удалось завершить тренировку."
                val action = if (state.refreshRequired) "Обновить" else "Повторить"
                ProgramMessageScreen(title, message, action, { coroutineScope.completionContentLambda11(completionStore, scope, state) }, modifier)
            }
            is ProgramCompletionRetained.Finished -> CompletionSummaryContent(retained.summary, false, onClose, onAnotherSetUnavailable, { coroutineScope.completionContentLambda9(completionStore, scope) }, false, if (state.intent is ProgramCompletionIntent.Reopen) "Не удалось вернуть тренировку. Итог сохранён." else "Не удалось перейти к следующей тренировке. Итог сохранён.", { coroutineScope.completionContentLambda10(completionStore, scope, state) }, modifier)
        }
    }
}
