package com.renrerel.aigym.feature.program.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.renrerel.aigym.feature.directcalibration.ui.DirectCalibrationCaptureStatusKind
import com.renrerel.aigym.feature.directcalibration.ui.DirectCalibrationCaptureStatusScreen
import com.renrerel.aigym.feature.directcalibration.ui.DirectCalibrationCaptureStatusUi
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationBarbellUi
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationIntroUi
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationCompletedScreen
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationIntroScreen
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationRejectedScreen
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationStartScreen
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationStepScreen
import com.renrerel.aigym.feature.sensors.ui.RecordingConnectionLostScreen
import java.math.BigDecimal

/** Shows a sample screen for each execution visual state; callbacks switch between the states locally. */
@Composable
private fun ProgramExecutionVisualScreen(
    state: ProgramExecutionVisualState,
    onClose: () -> Unit,
    onEditPlates: () -> Unit,
    modifier: Modifier,
) {
    // Keyed on the incoming state, so a new state from the caller discards any local navigation.
    // The callbacks below change only this local copy and never report back.
    var visualState by remember(state) {
        mutableStateOf(state)
    }
    // System back always closes the whole sample, whatever local state is showing, including the
    // legacy variants whose stop action stays inside the flow.
    BackHandler { onClose() }
    // Active for every state except the three assessment states.
    ProgramCompletionChrome(
        active = visualState !in setOf(
            ProgramExecutionVisualState.CONTINUE,
            ProgramExecutionVisualState.ADJUST,
            ProgramExecutionVisualState.STOP,
        ),
    )
    // The rest end time is fixed per visual state so recomposition does not restart the countdown.
    val restEndsAtMillis = remember(visualState) {
        // REST_ELAPSED gets 0 so its end time is already past. Other states get now plus 192,000
        // ms (192 s) against a restSeconds of 240, so the rest appears to start with 48 s already
        // gone. Because the key is visualState, every new entry into a rest state takes a fresh
        // end time.
        if (visualState == ProgramExecutionVisualState.REST_ELAPSED) 0L else System.currentTimeMillis() + 192_000L
    }
    when (visualState) {
        ProgramExecutionVisualState.CONTINUE,
        ProgramExecutionVisualState.ADJUST,
        ProgramExecutionVisualState.STOP,
        -> {
            val stop = visualState == ProgramExecutionVisualState.STOP
            val adjust = visualState == ProgramExecutionVisualState.ADJUST
            // Weights are display strings with a comma decimal. The same value feeds
            // nextWeightText, the methodology text and the positional next-weight argument.
            val nextWeight = if (visualState == ProgramExecutionVisualState.ADJUST) "77,5" else "80"
            ProgramAssessmentScreen(
                ui = ProgramAssessmentUi(
                    setIndex = 1,
                    totalSets = 3,
                    nextWeightText = nextWeight,
                    label = if (stop) {
                        "Тренировка завершена"
                    } else if (adjust) {
                        "Снизим вес"
                    } else {
                        "Продолжаем"
                    },
                    methodology = if (stop) {
                        "Сервер остановил подход по правилу скорости."
                    } else if (adjust) {
                        "Скорость упала быстрее границы цели."
                    } else {
                        "Скорость в пределах нормы. Следующий подход — тот же вес $nextWeight кг."
                    },
                    stop,
                    null,
                    null,
                    null,
                    if (stop) null else nextWeight,
                    240,
                    sameWeightHint = !stop && !adjust,
                ),
                onNext = { visualState = ProgramExecutionVisualState.REST_ACTIVE },
                onAdjust = { visualState = ProgramExecutionVisualState.CONTINUE },
                onStop = onClose,
                modifier = modifier,
            )
        }
        // The first two callbacks both lead to the rest screen. The third returns to assessment.
        ProgramExecutionVisualState.MANUAL ->
            ProgramManualScreen(
                ui = ProgramManualUi(
                    setIndex = 1,
                    totalSets = 3,
                    nextWeightText = "80",
                    selectedRpe = "Выберите вес",
                    selectedWeight = 2.5,
                    hint = "Подход выполнен",
                ),
                { visualState = ProgramExecutionVisualState.REST_ACTIVE },
                { visualState = ProgramExecutionVisualState.REST_ACTIVE },
                { visualState = ProgramExecutionVisualState.CONTINUE },
                onClose,
                modifier = modifier,
            )
        // Both rest states share one screen and differ only in the end time computed above.
        ProgramExecutionVisualState.REST_ACTIVE,
        ProgramExecutionVisualState.REST_ELAPSED,
        -> ProgramRestScreen(
            ui = ProgramRestUi(
                endsAtMillis = restEndsAtMillis,
                restSeconds = 240,
                setIndex = 2,
                totalSets = 3,
                nextWeightText = "80",
            ),
            onAdjust = { visualState = ProgramExecutionVisualState.CONTINUE },
            onNext = { visualState = ProgramExecutionVisualState.CONTINUE },
            onStop = onClose,
            modifier = modifier,
        )
        ProgramExecutionVisualState.STALE ->
            ProgramStaleScreen(
                expectedWeightText = "80",
                recoveredWeightText = "77,5",
                onRecord = { visualState = ProgramExecutionVisualState.CONTINUE },
                onManual = { visualState = ProgramExecutionVisualState.CONTINUE },
                modifier = modifier,
            )
        ProgramExecutionVisualState.PENDING ->
            ProgramPendingScreen(
                message = "Запись ждёт отправки. Повтор не создаст новый файл.",
                onRetrySent = { visualState = ProgramExecutionVisualState.CONTINUE },
                modifier = modifier,
            )
        // Amounts are built from decimal strings so the scale is exact before soloKgText formats
        // them.
        ProgramExecutionVisualState.IMPOSSIBLE_LAYOUT ->
            ProgramImpossibleLayoutScreen(
                enteredText = soloKgText(BigDecimal("71.25")),
                closestText = soloKgText(BigDecimal("70")),
                onUseClosest = {},
                onEditPlates = onEditPlates,
                modifier = modifier,
            )
        ProgramExecutionVisualState.CONNECTION_LOST ->
            RecordingConnectionLostScreen(
                setLabel = "L",
                onRetry = {},
                onSave = {},
                modifier = modifier,
            )
        // No callbacks are passed here or for DIRECT_RECOVERING, so back is the only way out of
        // these two states.
        ProgramExecutionVisualState.DIRECT_SAVING ->
            DirectCalibrationCaptureStatusScreen(
                ui = DirectCalibrationCaptureStatusUi(DirectCalibrationCaptureStatusKind.SAVING),
                modifier = modifier,
            )
        ProgramExecutionVisualState.DIRECT_RECOVERING ->
            DirectCalibrationCaptureStatusScreen(
                ui = DirectCalibrationCaptureStatusUi(DirectCalibrationCaptureStatusKind.RECOVERING),
                modifier = modifier,
            )
        ProgramExecutionVisualState.DIRECT_PENDING ->
            DirectCalibrationCaptureStatusScreen(
                ui = DirectCalibrationCaptureStatusUi(
                    kind = DirectCalibrationCaptureStatusKind.PENDING,
                ),
                onPrimaryAction = { visualState = ProgramExecutionVisualState.CONTINUE },
                onStop = onClose,
                modifier = modifier,
            )
        ProgramExecutionVisualState.DIRECT_ERROR ->
            DirectCalibrationCaptureStatusScreen(
                ui = DirectCalibrationCaptureStatusUi(
                    kind = DirectCalibrationCaptureStatusKind.ERROR,
                    errorMessage = "Не удалось сохранить состояние подхода. Повторите действие позже.",
                ),
                onPrimaryAction = { visualState = ProgramExecutionVisualState.CONTINUE },
                modifier = modifier,
            )
        ProgramExecutionVisualState.DIRECT_TERMINAL ->
            DirectCalibrationCaptureStatusScreen(
                ui = DirectCalibrationCaptureStatusUi(
                    kind = DirectCalibrationCaptureStatusKind.TERMINAL,
                    errorMessage = "Этот подход нельзя продолжить автоматически. Вернитесь к плану тренировки.",
                    primaryActionLabel = "К плану тренировки",
                ),
                onStop = onClose,
                modifier = modifier,
            )
        ProgramExecutionVisualState.LEGACY_START ->
            LegacyCalibrationStartScreen(
                barWeightKg = BigDecimal("60"),
                smallestPlateKg = BigDecimal("2.5"),
                onStart = { visualState = ProgramExecutionVisualState.LEGACY_INTRO },
                onStop = onClose,
                modifier = modifier,
            )
        // Only one of the two flags can be true, so each when below can test them in any order.
        // The fresh intro is the case where both are false.
        ProgramExecutionVisualState.LEGACY_INTRO,
        ProgramExecutionVisualState.LEGACY_RESUMED,
        ProgramExecutionVisualState.LEGACY_READY,
        -> {
            val resumed = visualState == ProgramExecutionVisualState.LEGACY_RESUMED
            val ready = visualState == ProgramExecutionVisualState.LEGACY_READY
            LegacyCalibrationIntroScreen(
                ui = LegacyCalibrationIntroUi(
                    headerLabel = "ЖИМ ЛЁЖА · СИЛА",
                    headline = when {
                        ready -> "Продолжим\nсо ступени 6"
                        resumed -> "Продолжим\nсо ступени 3"
                        else -> "Шесть безопасных\nступеней"
                    },
                    body = when {
                        !resumed && !ready -> "Приложение измерит скорость на растущих весах и сервер подберёт рабочие веса программы. Максимум поднимать не нужно."
                        else -> "Принятые ступени сохранены — повторять их не нужно."
                    },
                    progressSteps = legacyVisualSteps(if (ready) 7 else if (resumed) 3 else 1),
                    showStepTrack = resumed || ready,
                    showMaxHint = !resumed && !ready,
                    primaryActionLabel = when {
                        ready -> "Завершить калибровку"
                        resumed -> "Продолжить со ступени 3"
                        else -> "Начать"
                    },
                    secondaryActionLabel = when {
                        !resumed && !ready -> "Позже"
                        else -> "Начать калибровку заново"
                    },
                    completedSteps = when {
                        resumed -> 2
                        ready -> 6
                        else -> null
                    },
                ),
                onPrimaryAction = {
                    visualState = when {
                        // Only the ready variant finishes calibration. Every other primary action,
                        // and every secondary action, goes to the step screen.
                        ready -> ProgramExecutionVisualState.LEGACY_COMPLETED
                        else -> ProgramExecutionVisualState.LEGACY_STEP
                    }
                },
                onSecondaryAction = {
                    visualState = ProgramExecutionVisualState.LEGACY_STEP
                },
                onStop = if (!resumed && !ready) {
                    // The fresh intro closes the sample. The resumed and ready variants fall back
                    // to the fresh intro instead of closing.
                    onClose
                } else {
                    { visualState = ProgramExecutionVisualState.LEGACY_INTRO }
                },
                modifier = modifier,
            )
        }
        // Recording always leads to the rejected screen, and retry there returns here, so this
        // pair loops until back is pressed.
        ProgramExecutionVisualState.LEGACY_STEP ->
            LegacyCalibrationStepScreen(
                stepNumber = 3,
                totalSteps = 6,
                percentLabel = "60%",
                targetWeightKg = BigDecimal("60"),
                setNumber = 1,
                setCount = 3,
                barbell = LegacyCalibrationBarbellUi(
                    platesPerSideKg = listOf(BigDecimal("10"), BigDecimal("10")),
                    legendText = "10 + 10 = 20 кг",
                ),
                recording = false,
                onRecord = { visualState = ProgramExecutionVisualState.LEGACY_REJECTED },
                onStop = { visualState = ProgramExecutionVisualState.LEGACY_STEP },
                modifier = modifier,
            )
        ProgramExecutionVisualState.LEGACY_REJECTED ->
            LegacyCalibrationRejectedScreen(
                stepNumber = 3,
                message = "Сервер не смог принять этот подход. Проверьте запись и повторите ступень.",
                onRetry = { visualState = ProgramExecutionVisualState.LEGACY_STEP },
                modifier = modifier,
            )
        ProgramExecutionVisualState.LEGACY_COMPLETED,
        ProgramExecutionVisualState.LEGACY_COMPLETED_EMPTY,
        -> {
            // The empty variant passes null for all three weights but still reports 6 measured
            // steps.
            val completed = visualState == ProgramExecutionVisualState.LEGACY_COMPLETED
            LegacyCalibrationCompletedScreen(
                benchWeightKg = if (completed) BigDecimal("100") else null,
                inclineWeightKg = if (completed) BigDecimal("95") else null,
                oneArmWeightKg = if (completed) BigDecimal("105") else null,
                measuredSteps = 6,
                preliminary = false,
                onFinish = onClose,
                modifier = modifier,
            )
        }
    }
}
