package com.renrerel.aigym.feature.program.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.renrerel.aigym.feature.program.ControlStatus
import com.renrerel.aigym.feature.program.ProgramState
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import java.math.BigDecimal
import java.math.RoundingMode

// Draws the program screen once the program state is Ready, choosing between the set plan,
// a message, and the program overview.
@Composable
private fun ProgramReadyScreen(
    ready: ProgramState.Ready,
    onClose: () -> Unit,
    onStart: (String) -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onFinishExecution: (SoloVbtSessionExecutionRead) -> Unit,
    onChildUnavailable: (String) -> Unit,
    onAdjustWeight: (SoloVbtSessionExecutionRead, String) -> Unit,
    modifier: Modifier,
) {
    val snapshot = ready.snapshot
    val active = snapshot.activeProgram
    val execution = snapshot.execution
    // A running execution takes precedence over both the no-program message and the overview, even
    // if an active program exists.
    if (execution != null) {
        // Первый рабочий подход, для которого ещё нет оценки.
        val nextPrescription = execution.workPrescriptions.firstOrNull { prescription ->
            execution.assessments.none { it.prescriptionId == prescription.prescriptionId }
        }
        // The set plan is shown only when an unassessed work set remains and the state is exactly
        // "ACTIVE". An empty or fully assessed list, or any other state, shows the message
        // instead.
        if (nextPrescription != null && execution.state == "ACTIVE") {
            ProgramNextSetPlanScreen(
                plannedWeightText = displayKg(nextPrescription.assignedLoadKg),
                previousSets = execution.assessments.map { assessment ->
                    ProgramPreviousSetUi(
                        ordinal = assessment.ordinal,
                        firstEligibleMcvText = assessment.firstEligibleMcvMps?.let { displayNumber(it, 2) },
                        velocityLossText = assessment.velocityLossPct?.let { displayNumber(it, 1) },
                    )
                },
                isSyncing = false,
                syncEnabled = ready.control != ControlStatus.Idle,
                onEditPlannedSetWeight = { onAdjustWeight(execution, nextPrescription.prescriptionId) },
                onLogSet = { onChildUnavailable("Запись подхода пока не подключена. Подход не начат и программа не изменена.") },
                onFinishWorkout = { onFinishExecution(execution) },
                onLiveWeightAction = { action ->
                    if (action == "Изменить вес подхода") onAdjustWeight(execution, nextPrescription.prescriptionId)
                    else onChildUnavailable("$action пока не подключено. Тренировка не изменена.")
                },
                modifier = modifier,
            )
        } else {
            // Нет следующего подхода или сессия не активна: показываем сообщение, сессию не завершаем.
            ProgramMessageScreen(
                eyebrow = "План требует следующего шага",
                message = "Дальнейший сценарий тренировки будет подключён отдельным пакетом. Сессия не завершена.",
                actionLabel = "К обзору",
                onAction = onClose,
                modifier = modifier,
            )
        }
        // Return so that the overview is never drawn for an execution.
        return
    }
    // With neither an execution nor an active program, only a message is shown, and nothing is
    // created.
    if (active == null) {
        ProgramMessageScreen(
            eyebrow = "Программа пока не назначена",
            message = "Назначение программы требует отдельного сценария калибровки. Мы не создаём программу автоматически.",
            actionLabel = "На главный экран",
            onAction = onClose,
            modifier = modifier,
        )
        return
    }
    val session = active.session
    // Week is one-based: dayOffset 0 to 6 is week 1, 7 is week 2. Load is a fraction rounded half
    // up, so 0.825 shows as 83. Rest of 90 seconds shows as "1:30". Any state other than "PAUSED"
    // shows as Active and starts the session.
    ProgramOverviewScreen(
        ui = ProgramOverviewUi(
            goalTitle = goalTitle(active.goal),
            state = if (active.state == "PAUSED") ProgramOverviewUi.State.Paused else ProgramOverviewUi.State.Active,
            currentSession = session.ordinal,
            totalSessions = session.total,
            week = session.dayOffset / 7 + 1,
            loadPercent = session.loadPercentage.multiply(BigDecimal(100)).setScale(0, RoundingMode.HALF_UP).intValue(),
            workSets = session.workSetCount,
            rest = String.format("%d:%02d", session.restSeconds / 60, session.restSeconds % 60),
        ),
        syncEnabled = ready.control != ControlStatus.Idle,
        onPrimaryAction = { if (active.state == "PAUSED") onResume() else onStart(session.id) },
        onPause = onPause,
        onClose = onClose,
        modifier = modifier,
    )
}
