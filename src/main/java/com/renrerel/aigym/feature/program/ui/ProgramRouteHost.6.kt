package com.renrerel.aigym.feature.program.ui

import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.renrerel.aigym.core.ble.BoundSide
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationProgressStepUi
import com.renrerel.aigym.feature.legacycalibration.ui.LegacyCalibrationStepAppearance
import com.renrerel.aigym.feature.program.SoloVbtSetAssessmentRead
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope

/**
 * Always six steps: ordinal 1 is "40" at "50%" and ordinal 6 is "90" at "75%". A currentOrdinal of
 * 0 marks all six FUTURE, and one above 6 marks all ACCEPTED.
 */
private fun legacyVisualSteps(currentOrdinal: Int): List<LegacyCalibrationProgressStepUi> = listOf("40", "50", "60", "70", "80", "90").mapIndexed { index, weight ->
    val ordinal = index + 1
    LegacyCalibrationProgressStepUi(
        ordinal,
        weight,
        "${50 + index * 5}%",
        when {
            ordinal < currentOrdinal -> LegacyCalibrationStepAppearance.ACCEPTED
            ordinal == currentOrdinal -> LegacyCalibrationStepAppearance.CURRENT
            else -> LegacyCalibrationStepAppearance.FUTURE
        },
    )
}

private fun assessmentDetail(value: SoloVbtSetAssessmentRead): String {
    val decision = assessmentSummaryLabel(value.decision)
    val nextWeight = value.nextLoadKg?.displayKg() ?: "—"
    // Minutes and zero-padded seconds, e.g. 95 gives "1:35".
    val rest = "${value.restSeconds / 60}:${(value.restSeconds % 60).toString().padStart(2, '0')}"
    return "Решение сервера: $decision · следующий вес $nextWeight кг · отдых $rest"
}

private fun SoloVbtSetAssessmentRead.toAssessmentUi(
    total: Int,
    currentWeight: String,
): ProgramAssessmentUi {
    val loss = velocityLossPct?.displayNumber(1)
    val cap = velocityLossCapPct.displayNumber(1)
    val (title, detail) = when (decision) {
        "CONTINUE" -> "Продолжаем" to (
            nextLoadKg?.let { "Скорость в пределах нормы. Следующий подход — тот же вес ${it.displayKg()} кг." }
                ?: "Скорость в пределах нормы. Продолжаем по плану."
            )
        "STOP_CURRENT_SET" -> "Тренировка завершена" to (
            loss?.let { "Сервер остановил подход: потеря скорости $it%." }
                ?: "Сервер остановил подход по правилу скорости."
            )
        "ADJUST_NEXT_SET" -> "Снизим вес" to (
            loss?.let { "Скорость упала на $it% при границе $cap%." }
                ?: "Скорость упала быстрее границы цели."
            )
        else -> "Решение сервера" to "Сервер обработал подход."
    }
    // The two flags follow the raw decision string. An unknown decision gets generic text and both
    // flags false.
    return ProgramAssessmentUi(
        ordinal,
        total,
        currentWeight,
        title,
        detail,
        decision == "STOP_CURRENT_SET",
        null,
        null,
        velocityLossPct?.toDouble(),
        nextLoadKg?.displayKg(),
        restSeconds,
        decision == "CONTINUE",
    )
}

/**
 * False unless the state is Open for this scope and a connected peripheral is assigned to the
 * side.
 */
private fun SensorsControllerState.programConnected(scope: SensorsScope, side: BoundSide): Boolean =
    (this as? SensorsControllerState.Open)
        ?.takeIf { it.scope == scope }
        ?.peripherals
        ?.any { it.assignedSide == side && it.isConnected } == true

@Composable
private fun ProgramKeepScreenAwake(enabled: Boolean) {
    // Without a hosting activity there is no window to flag, so nothing is done.
    val activity = LocalActivity.current ?: return
    DisposableEffect(activity, enabled) {
        if (enabled) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Clearing on dispose also runs when enabled changes or the activity changes, so turning
        // it off removes the flag and turning it on re-adds it after the clear.
        onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
}

private fun String.goalTitle(): String = when (this) {
    "STRENGTH" -> "Сила"; "HYPERTROPHY" -> "Гипертрофия"; "STRENGTH_ENDURANCE" -> "Силовая выносливость"; else -> "Программа"
}

private fun java.math.BigDecimal.displayKg(): String = displayNumber()

/**
 * Rounds half-even to one decimal, e.g. 62.25 gives "62,2" and 60.0 gives "60".
 */
private fun java.math.BigDecimal.soloKgText(): String =
    setScale(1, java.math.RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString().replace('.', ',')

// Formats with a decimal comma; without a scale, trailing zeros are dropped.
private fun java.math.BigDecimal.displayNumber(scale: Int? = null): String =
    (scale?.let { setScale(it, java.math.RoundingMode.HALF_UP) } ?: stripTrailingZeros())
        .toPlainString()
        .replace('.', ',')
