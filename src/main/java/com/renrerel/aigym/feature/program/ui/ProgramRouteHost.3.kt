package com.renrerel.aigym.feature.program.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.renrerel.aigym.feature.program.ProgramCompletionState
import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramFailure
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramState
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun completionContentFunLambda1(state: MutableState<String>): String = state.value

/**
 * The launch returns at once, and the finish request runs in the caller's scope.
 */
private fun completionContentFunFinishPlan(scope: CoroutineScope, store: ProgramCompletionStore, programScope: ProgramScope) {
    scope.launch { store.requestFinish(programScope) }
}

private fun completionContentFunLambda9(scope: CoroutineScope, store: ProgramCompletionStore, programScope: ProgramScope) {
    scope.launch { completionContent2Run(store, programScope) }
}

private fun completionContentLambda10(scope: CoroutineScope, store: ProgramCompletionStore, programScope: ProgramScope) {
    scope.launch { completionContent5Run(store, programScope) }
}

private fun completionContentLambda11(scope: CoroutineScope, store: ProgramCompletionStore, programScope: ProgramScope) {
    scope.launch { completionContent6Run(store, programScope) }
}

private fun completionContentLambda12(scope: CoroutineScope, store: ProgramCompletionStore, programScope: ProgramScope) {
    scope.launch { completionContent7Run(store, programScope) }
}

private fun completionContentLambda13(scope: CoroutineScope, state: ProgramCompletionState, store: ProgramCompletionStore, programScope: ProgramScope) {
    scope.launch { completionContent8Run(state, store, programScope) }
}

private fun completionContentLambda14(scope: CoroutineScope, state: ProgramCompletionState, store: ProgramCompletionStore, programScope: ProgramScope) {
    scope.launch { completionContent9Run(state, store, programScope) }
}

@Composable
private fun CompletionPlan(execution: SoloVbtSessionExecutionRead, isBusy: Boolean, onFinish: () -> Unit, onUnavailable: () -> Unit, onAdjustWeight: (SoloVbtSessionExecutionRead, String) -> Unit, modifier: Modifier) {
    // First prescription that has no assessment recorded yet
    val nextPrescription = execution.workPrescriptions.firstOrNull { prescription ->
        execution.assessments.none { it.prescriptionId == prescription.prescriptionId }
    }
        ?.takeIf { execution.state == "ACTIVE" }
    // nextPrescription is null when the session is not "ACTIVE", when it has no work
    // prescriptions, or when every prescription already has an assessment. In each case the
    // message screen is shown instead of a plan.
    if (nextPrescription == null) {
        ProgramMessageScreen(
            title = "План требует следующего шага",
            message = "Сессия не готова к следующему подходу.",
            actionLabel = "К обзору",
            onAction = onUnavailable,
            modifier = modifier,
        )
        return
    }
    // The callbacks below are remembered with execution and nextPrescription as keys, so a changed
    // session rebuilds them and they never send an outdated prescription id.
    ProgramNextSetPlanScreen(
        assignedLoad = displayKg(nextPrescription.assignedLoadKg),
        previousSets = execution.assessments.map {
            // Every recorded assessment is listed, and a missing MCV or velocity-loss value stays
            // null instead of being formatted.
            ProgramPreviousSetUi(
                ordinal = it.ordinal,
                mcvText = it.firstEligibleMcvMps?.let { value -> displayNumber(value, 2) },
                velocityLossText = it.velocityLossPct?.let { value -> displayNumber(value, 1) },
            )
        },
        firstSet = false,
        isBusy = isBusy,
        onAdjustWeight = remember(onAdjustWeight, execution, nextPrescription) {
            { onAdjustWeight(execution, nextPrescription.prescriptionId) }
        },
        onBack = onUnavailable,
        onAction = remember(onAdjustWeight, execution, nextPrescription, onUnavailable) {
            { action: String ->
                if (action == "Изменить вес подхода") {
                    // Only the adjust-weight label opens weight adjustment; any other action label
                    // falls back to onUnavailable.
                    onAdjustWeight(execution, nextPrescription.prescriptionId)
                } else {
                    onUnavailable()
                }
            }
        },
        onFinishWorkout = onFinish,
        modifier = modifier,
    )
}

@Composable
private fun ProgramFailureScreen(failed: ProgramState.Failed, onRetry: () -> Unit, modifier: Modifier) {
    // The title depends only on the error kind, while the message and button label depend on
    // refreshRequired. Both buttons call onRetry.
    ProgramMessageScreen(
        title = if (failed.error == ProgramFailure.UNAUTHORIZED) "Нужно войти заново" else "Программа пока недоступна",
        message = if (failed.refreshRequired) "Статус программы изменился. Обновите данные, прежде чем продолжить." else "Не удалось получить актуальное состояние программы.",
        actionLabel = if (failed.refreshRequired) "Обновить" else "Повторить",
        onAction = onRetry,
        modifier = modifier,
    )
}
