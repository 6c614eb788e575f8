/*
 * Renders a read-only preview of the sensors flow for one SensorsVisualState, which
 * parseSensorsVisualState picks from a string key. The eight calibration states are drawn with
 * SensorCalibrationScreen using visualCalibrationPresentation. Every other state becomes a canned
 * SensorsScreenModel from visualSensorsModel, and visualAdvisories supplies its advisory list.
 * Local Compose state holds the shown calibration presentation and whether the reassign panel is
 * open, so a few taps move between canned screens, while callbacks that would start real work do
 * nothing. The calibration check must run before visualSensorsModel, which throws for calibration
 * states.
 */
package com.renrerel.aigym.feature.sensors.ui

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Keys must match exactly, since the comparison is case-sensitive with no trimming: "Ready" or
 * "ready " returns null like any unknown key, and the caller must handle that.
 */
internal fun parseSensorsVisualState(value: String): SensorsVisualState? = when (value) {
    "setup" -> SensorsVisualState.SETUP
    "loading" -> SensorsVisualState.LOADING
    "assignment" -> SensorsVisualState.ASSIGNMENT
    "assignment-empty" -> SensorsVisualState.ASSIGNMENT_EMPTY
    "ready" -> SensorsVisualState.READY
    "off" -> SensorsVisualState.OFF
    "denied" -> SensorsVisualState.DENIED
    "lost" -> SensorsVisualState.LOST
    "failed" -> SensorsVisualState.FAILED
    "advisory-imu" -> SensorsVisualState.ADVISORY_IMU
    "advisory-quaternion" -> SensorsVisualState.ADVISORY_QUATERNION
    "advisory-rates" -> SensorsVisualState.ADVISORY_RATES
    "advisory-calibration" -> SensorsVisualState.ADVISORY_CALIBRATION
    "advisory-combined" -> SensorsVisualState.ADVISORY_COMBINED
    "calibration-warning" -> SensorsVisualState.CALIBRATION_WARNING
    "calibration-waiting" -> SensorsVisualState.CALIBRATION_WAITING
    "calibration-still" -> SensorsVisualState.CALIBRATION_STILL
    "calibration-running" -> SensorsVisualState.CALIBRATION_RUNNING
    "calibration-verifying" -> SensorsVisualState.CALIBRATION_VERIFYING
    "calibration-success" -> SensorsVisualState.CALIBRATION_SUCCESS
    "calibration-failure" -> SensorsVisualState.CALIBRATION_FAILURE
    "calibration-right-warning" -> SensorsVisualState.CALIBRATION_RIGHT_WARNING
    else -> null
}

/**
 * Draws either the calibration screen or the sensors screen for visualState, never both in one
 * pass. When visualState is omitted, READY is used.
 */
@Composable
internal fun SensorsVisualRouteHost(
    visualState: SensorsVisualState = SensorsVisualState.READY,
    onExit: () -> Unit,
    onContinueTraining: () -> Unit,
) {
    // Keyed on visualState, so a new state discards any step the callbacks set and starts again
    // from the canned presentation. A null value means the sensors screen is shown.
    var calibrationPresentation by remember(visualState) {
        mutableStateOf(visualCalibrationPresentation(visualState))
    }
    // The calibration branch ends with an early return, so visualSensorsModel is never reached
    // while a presentation is set.
    calibrationPresentation?.let { initialPresentation ->
        SensorsVisualChrome()
        // This is true when visualState is itself a calibration state. It is false when the
        // presentation was opened from a calibration advisory, for example in
        // ADVISORY_CALIBRATION. onClose uses it to decide where to go.
        val standaloneVisualState = visualCalibrationPresentation(visualState) != null
        SensorCalibrationScreen(
            presentation = initialPresentation,
            callbacks = object : SensorCalibrationCallbacks {
                // Continue moves to the Waiting step with isStill false and keeps the current side
                // label, so the right-side label stays on the right side.
                override fun onContinue() {
                    calibrationPresentation = SensorCalibrationPresentation(
                        sideLabel = initialPresentation.sideLabel,
                        state = SensorCalibrationPresentationState.Waiting(isStill = false),
                    )
                }

                // Calibrate does nothing, so the preview stays on the step it shows.
                override fun onCalibrate() = Unit

                // Retry goes back to the Warning step for the same side.
                override fun onRetry() {
                    calibrationPresentation = SensorCalibrationPresentation(
                        sideLabel = initialPresentation.sideLabel,
                        state = SensorCalibrationPresentationState.Warning,
                    )
                }

                override fun onClose() {
                    // In a calibration state, clearing the presentation would send the next pass
                    // into visualSensorsModel, which throws for that state. Closing therefore
                    // leaves through onExit. If the screen was opened from an advisory, clearing
                    // returns to the sensors screen and its advisories.
                    if (standaloneVisualState) onExit() else calibrationPresentation = null
                }
            },
        )
        return
    }
    // This flag is only read by the sensors branch. Only onAddDevice or onOpenReassign sets it,
    // and only in READY.
    var reassignVisible by remember { mutableStateOf(false) }
    // The model is rebuilt only when the state or the reassign flag changes, not on every
    // recomposition.
    val model = remember(visualState, reassignVisible) {
        visualSensorsModel(visualState, reassignVisible)
    }

    // The sensors branch applies the same window chrome as the calibration branch.
    SensorsVisualChrome()
    SensorsScreen(
        model = model,
        callbacks = object : SensorsScreenCallbacks {
            override fun onBack() = onExit()

            override fun onAddDevice() {
                // Only READY opens the panel. Advisory states also build a Ready model with
                // reassignVisible, but taps there leave the flag false.
                if (visualState == SensorsVisualState.READY) reassignVisible = true
            }

            override fun onLater() = onExit()

            // This uses the same condition and opens the same panel as onAddDevice.
            override fun onOpenReassign() {
                if (visualState == SensorsVisualState.READY) reassignVisible = true
            }

            // Closing always clears the flag, which makes no visible change in states that never
            // set it.
            override fun onCloseReassign() {
                reassignVisible = false
            }

            override fun onGoHome() = onExit()

            override fun onContinueTraining() = onContinueTraining()

            override fun onOpenCalibration(id: String) {
                // This looks for a Calibration advisory with the same id among the current state's
                // advisories. An unknown id, or a state with no such advisory, returns with no
                // change. For example, "calibration.right" in ADVISORY_COMBINED yields the label
                // "Правый датчик".
                val presentation = visualAdvisories(visualState)
                    .filterIsInstance<SensorAdvisoryPresentation.Calibration>()
                    .firstOrNull { it.id == id }
                    ?: return
                // Setting this switches to the calibration branch on the next recomposition.
                // standaloneVisualState is false there, so onClose comes back to this screen.
                calibrationPresentation = SensorCalibrationPresentation(
                    sideLabel = "${presentation.sideLabel} датчик",
                    state = SensorCalibrationPresentationState.Warning,
                )
            }

            // Интерактивные методы на read-only визуальном хосте не выполняются.
            override fun onActivationCodeChanged(value: String) = Unit
            override fun onStartSearch() = Unit
            override fun onAllowBluetooth() = Unit
            override fun onOpenSystemSettings() = Unit
            override fun onRetryBinding() = Unit
            override fun onReidentifySides() = Unit
            override fun onSelectLeft(serial: String) = Unit
            override fun onSelectRight(serial: String) = Unit
            override fun onSwapSides() = Unit
            override fun onSubmitAssignment() = Unit
            override fun onReconnectAdvisory(id: String) = Unit
            override fun onSaveRecordingAsIs() = Unit
            override fun onContinueRecording() = Unit
        },
    )
}

/**
 * This does nothing when the context chain holds no ComponentActivity. Otherwise it gives the
 * window a white background and edge-to-edge light status and navigation bars with transparent
 * scrims.
 */
@Composable
private fun SensorsVisualChrome() {
    val activity = LocalContext.current.findComponentActivity() ?: return
    // The effect is keyed on the activity, so it runs once per activity while composed. Each
    // branch composes its own copy.
    DisposableEffect(activity) {
        activity.window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        activity.enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
        )
        // Disposal reapplies the same background and bar styles, so leaving the screen leaves the
        // window with these values.
        onDispose {
            activity.window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            activity.enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.light(
                    scrim = Color.TRANSPARENT,
                    darkScrim = Color.TRANSPARENT,
                ),
                navigationBarStyle = SystemBarStyle.light(
                    scrim = Color.TRANSPARENT,
                    darkScrim = Color.TRANSPARENT,
                ),
            )
        }
    }
}

/**
 * Unwraps ContextWrapper layers through baseContext until a ComponentActivity is found. It returns
 * null at the first context that is neither. tailrec turns the recursion into a loop.
 */
private tailrec fun Context.findComponentActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext.findComponentActivity()
    else -> null
}

/**
 * Returns fixed demo models with invented serials. Calling it with a calibration state throws
 * IllegalStateException, which the host's early return prevents.
 */
private fun visualSensorsModel(
    state: SensorsVisualState,
    reassignVisible: Boolean,
): SensorsScreenModel = when (state) {
    SensorsVisualState.SETUP -> SensorsScreenModel.Setup
    SensorsVisualState.LOADING -> SensorsScreenModel.Loading
    SensorsVisualState.ASSIGNMENT -> SensorsScreenModel.Assignment(
        candidates = listOf(
            SensorCandidateModel("WT901-DEMO-VISUAL-A", "WT901 · демо", null),
            SensorCandidateModel("WT901-DEMO-VISUAL-B", "WT901 · демо", null),
        ),
    )

    SensorsVisualState.ASSIGNMENT_EMPTY -> SensorsScreenModel.EmptyAssignment
    // READY uses the same two cards as the advisory states but keeps the default advisories.
    SensorsVisualState.READY -> SensorsScreenModel.Ready(
        left = SensorCardModel("L", "WT901-DEMO-VISUAL-LEFT-0001", null),
        right = SensorCardModel("R", "WT901-DEMO-VISUAL-RIGHT-0002", null),
        reassignVisible = reassignVisible,
    )

    SensorsVisualState.OFF -> SensorsScreenModel.BluetoothOff
    SensorsVisualState.DENIED -> SensorsScreenModel.PermissionDenied
    // Connection loss is always shown for the left side, "L".
    SensorsVisualState.LOST -> SensorsScreenModel.ConnectionLost("L")
    SensorsVisualState.FAILED -> SensorsScreenModel.BindingFailed(
        "Сервер отклонил привязку. Запись подходов заблокирована до подтверждения пары.",
    )

    // All five advisory states share READY's cards. They differ only in the list visualAdvisories
    // returns, which onOpenCalibration searches too.
    SensorsVisualState.ADVISORY_IMU,
    SensorsVisualState.ADVISORY_QUATERNION,
    SensorsVisualState.ADVISORY_RATES,
    SensorsVisualState.ADVISORY_CALIBRATION,
    SensorsVisualState.ADVISORY_COMBINED,
    -> SensorsScreenModel.Ready(
        left = SensorCardModel("L", "WT901-DEMO-VISUAL-LEFT-0001", null),
        right = SensorCardModel("R", "WT901-DEMO-VISUAL-RIGHT-0002", null),
        advisories = visualAdvisories(state),
        reassignVisible = reassignVisible,
    )

    // These eight states are exactly those for which visualCalibrationPresentation returns
    // non-null.
    SensorsVisualState.CALIBRATION_WARNING,
    SensorsVisualState.CALIBRATION_WAITING,
    SensorsVisualState.CALIBRATION_STILL,
    SensorsVisualState.CALIBRATION_RUNNING,
    SensorsVisualState.CALIBRATION_VERIFYING,
    SensorsVisualState.CALIBRATION_SUCCESS,
    SensorsVisualState.CALIBRATION_FAILURE,
    SensorsVisualState.CALIBRATION_RIGHT_WARNING,
    -> error("Calibration visual states are rendered before SensorsScreenModel is requested")
}

/**
 * Any state other than the five advisory states gets an empty list. ADVISORY_COMBINED returns
 * three entries, two Connection and one right-side Calibration, and reuses the ids "imu.left" and
 * "rates" from the single-advisory states.
 */
internal fun visualAdvisories(state: SensorsVisualState): List<SensorAdvisoryPresentation> = when (state) {
    SensorsVisualState.ADVISORY_IMU -> listOf(
        SensorAdvisoryPresentation.Connection(
            id = "imu.left",
            title = "Датчик перестал отдавать IMU",
            detail = "Запись остановлена до восстановления потока датчика",
            reconnectTitle = "Переподключить",
        ),
    )

    SensorsVisualState.ADVISORY_QUATERNION -> listOf(
        SensorAdvisoryPresentation.Connection(
            id = "quaternion.right",
            title = "Датчик не отдаёт ориентацию",
            detail = "Запись остановлена до восстановления ориентации",
            reconnectTitle = "Переподключить",
        ),
    )

    SensorsVisualState.ADVISORY_RATES -> listOf(
        SensorAdvisoryPresentation.Connection(
            id = "rates",
            title = "Датчики работают с разной частотой",
            detail = "Один датчик отдаёт данные реже второго",
            reconnectTitle = "Переподключить оба",
        ),
    )

    SensorsVisualState.ADVISORY_CALIBRATION -> listOf(
        SensorAdvisoryPresentation.Calibration(
            id = "calibration.left",
            sideLabel = "Левый",
            magnitudeMetersPerSecondSquared = 9.42,
        ),
    )

    SensorsVisualState.ADVISORY_COMBINED -> listOf(
        SensorAdvisoryPresentation.Connection(
            id = "imu.left",
            title = "Датчик перестал отдавать IMU",
            detail = "Запись остановлена до восстановления потока датчика",
            reconnectTitle = "Переподключить",
        ),
        SensorAdvisoryPresentation.Connection(
            id = "rates",
            title = "Датчики работают с разной частотой",
            detail = "Один датчик отдаёт данные реже второго",
            reconnectTitle = "Переподключить оба",
        ),
        SensorAdvisoryPresentation.Calibration(
            id = "calibration.right",
            sideLabel = "Правый",
            magnitudeMetersPerSecondSquared = 10.18,
        ),
    )

    else -> emptyList()
}

/**
 * Returns non-null only for the eight calibration states. That null check picks the host's branch
 * and sets standaloneVisualState. Every state is labelled for the left sensor except
 * CALIBRATION_RIGHT_WARNING.
 */
private fun visualCalibrationPresentation(
    state: SensorsVisualState,
): SensorCalibrationPresentation? = when (state) {
    SensorsVisualState.CALIBRATION_WARNING -> SensorCalibrationPresentation(
        sideLabel = "Левый датчик",
        state = SensorCalibrationPresentationState.Warning,
    )

    SensorsVisualState.CALIBRATION_WAITING -> SensorCalibrationPresentation(
        sideLabel = "Левый датчик",
        state = SensorCalibrationPresentationState.Waiting(isStill = false),
    )

    SensorsVisualState.CALIBRATION_STILL -> SensorCalibrationPresentation(
        sideLabel = "Левый датчик",
        state = SensorCalibrationPresentationState.Waiting(isStill = true),
    )

    SensorsVisualState.CALIBRATION_RUNNING -> SensorCalibrationPresentation(
        sideLabel = "Левый датчик",
        state = SensorCalibrationPresentationState.Calibrating,
    )

    SensorsVisualState.CALIBRATION_VERIFYING -> SensorCalibrationPresentation(
        sideLabel = "Левый датчик",
        state = SensorCalibrationPresentationState.Verifying,
    )

    SensorsVisualState.CALIBRATION_SUCCESS -> SensorCalibrationPresentation(
        sideLabel = "Левый датчик",
        state = SensorCalibrationPresentationState.Success("1.000"),
    )

    SensorsVisualState.CALIBRATION_FAILURE -> SensorCalibrationPresentation(
        sideLabel = "Левый датчик",
        state = SensorCalibrationPresentationState.Failure(
            "После калибровки датчик показывает 0.942 g вместо 1.000 g. " +
                "Убедитесь, что поверхность ровная, и повторите.",
        ),
    )

    SensorsVisualState.CALIBRATION_RIGHT_WARNING -> SensorCalibrationPresentation(
        sideLabel = "Правый датчик",
        state = SensorCalibrationPresentationState.Warning,
    )

    else -> null
}
