package com.renrerel.aigym.feature.program.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.freeset.EquipmentResolveRead
import com.renrerel.aigym.feature.program.ProgramExecutionState
import com.renrerel.aigym.feature.program.ProgramExecutionStore
import com.renrerel.aigym.feature.program.SoloVbtWorkPrescriptionRead
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readCaptureFeature(state: MutableState<RealCaptureFeature>): RealCaptureFeature = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCount(state: MutableIntState): Int = state.intValue

// Mutations are ignored while a capture is starting, recording or being delivered.
private fun launchMutation(
    state: ProgramExecutionState,
    scope: CoroutineScope,
    onMutationBusyChanged: (Boolean) -> Unit,
    block: suspend () -> Unit,
) {
    if (state is ProgramExecutionState.Starting ||
        state is ProgramExecutionState.Recording ||
        state is ProgramExecutionState.Delivering
    ) return
    // The busy flag is set inside the coroutine, so it turns on only once the launch runs. A
    // mutation skipped by the guard above never touches the flag.
    scope.launch {
        onMutationBusyChanged(true)
        // The finally block resets the busy flag even when the block throws or the coroutine is
        // cancelled, so a failed mutation cannot leave it stuck on.
        try {
            block()
        } finally {
            onMutationBusyChanged(false)
        }
    }
}

private fun readEquipmentResolve(state: MutableState<EquipmentResolveRead>): EquipmentResolveRead = state.value

// Applies the nearest constructible load below the prescribed one, if there is one.
private fun applyNearestLowerLoad(
    read: EquipmentResolveRead,
    onApplyLoad: (execution: Any?, prescriptionId: Any?, totalLoadKg: Any?) -> Unit,
    ready: ProgramExecutionState.Ready,
    prescription: SoloVbtWorkPrescriptionRead,
) {
    val nearestLower = read.nearestLower
    // With no lower constructible load, nothing is applied and the caller gets no signal.
    if (nearestLower != null) {
        onApplyLoad(ready.execution, prescription.prescriptionId, nearestLower.totalLoadKg)
    }
}

private fun editReadySetWeight(
    onEditWeight: (execution: Any?, prescriptionId: Any?) -> Unit,
    state: ProgramExecutionState,
) {
    // Call this only in the Ready state, because any other state makes the cast throw.
    val ready = state as ProgramExecutionState.Ready
    onEditWeight(ready.execution, ready.prescription.prescriptionId)
}

private fun launchStoreCaptureTask(
    scope: CoroutineScope,
    store: ProgramExecutionStore,
    feature: RealCaptureFeature,
    task: suspend (ProgramExecutionStore, RealCaptureFeature) -> Unit,
) {
    scope.launch { task(store, feature) }
}

private fun closeReady(
    onClose: (execution: Any?, completed: Boolean) -> Unit,
    state: ProgramExecutionState,
) {
    // Closing from Ready always reports the execution as not completed.
    onClose((state as ProgramExecutionState.Ready).execution, false)
}

// Dispatches an item picked from the ready-state action menu by its label.
private fun handleReadyAction(
    onOpenSensors: () -> Unit,
    onEditWeight: (execution: Any?, prescriptionId: Any?) -> Unit,
    state: ProgramExecutionState,
    onOpenWarmup: (execution: Any?, prescription: Any?) -> Unit,
    onAddSet: (execution: Any?) -> Unit,
    scope: CoroutineScope,
    store: ProgramExecutionStore,
    feature: RealCaptureFeature,
    startRecording: suspend (ProgramExecutionStore, RealCaptureFeature) -> Unit,
    action: String,
) {
    // Actions match the menu labels exactly, and an unknown label is ignored. The cast branches
    // assume the state is Ready and throw a ClassCastException otherwise.
    when (action) {
        "Дополнительный подход" -> {
            onAddSet((state as ProgramExecutionState.Ready).execution)
        }
        "Изменить вес подхода" -> {
            val ready = state as ProgramExecutionState.Ready
            onEditWeight(ready.execution, ready.prescription.prescriptionId)
        }
        "Начать запись" -> {
            // Recording runs in its own coroutine, so this returns before recording starts.
            scope.launch { startRecording(store, feature) }
        }
        "Датчики" -> {
            onOpenSensors()
        }
        "Разминка" -> {
            val ready = state as ProgramExecutionState.Ready
            onOpenWarmup(ready.execution, ready.prescription)
        }
        else -> Unit
    }
}

private fun launchCaptureTask(
    scope: CoroutineScope,
    feature: RealCaptureFeature,
    task: suspend (RealCaptureFeature) -> Unit,
) {
    scope.launch { task(feature) }
}

private fun launchStateCaptureTask(
    scope: CoroutineScope,
    feature: RealCaptureFeature,
    state: ProgramExecutionState,
    task: suspend (RealCaptureFeature, ProgramExecutionState) -> Unit,
) {
    scope.launch { task(feature, state) }
}

private fun closeAssessment(
    busy: Boolean,
    onClose: (execution: Any?, completed: Boolean) -> Unit,
    state: ProgramExecutionState,
) {
    // A close request while busy is dropped rather than queued.
    if (!busy) {
        onClose((state as ProgramExecutionState.Assessment).execution, false)
    }
}

private fun closeRest(
    busy: Boolean,
    onClose: (execution: Any?, completed: Boolean) -> Unit,
    state: ProgramExecutionState,
) {
    if (!busy) {
        onClose((state as ProgramExecutionState.Rest).execution, false)
    }
}
