/*
 * A () -> Unit that calls dismissTop with the same captured arguments as DismissTopRouteAction, so
 * either can be handed out as a dismiss handler.
 */
package com.renrerel.aigym.feature.progress.ui

import androidx.compose.runtime.MutableState
import com.renrerel.aigym.core.design.SheetPresentationState

/**
 * The state holders are captured as references, so each invocation sees their current values; only
 * isDemo is a snapshot.
 */
internal class DismissTopSheetAction(
    private val isDemo: Boolean,
    private val routePresentation: SheetPresentationState,
    private val onClose: () -> Unit,
    private val checkPending: MutableState<Boolean>,
    private val demoRepMaxDismiss: MutableState<(() -> Unit)?>,
    private val repMaxDismiss: MutableState<(() -> Unit)?>,
    private val estimatesOpen: MutableState<Boolean>,
    private val estimatesDismiss: MutableState<(() -> Unit)?>,
    private val workoutId: MutableState<String?>,
    private val workoutDismiss: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        // Every constructor field is forwarded by name, so the five dismiss callbacks and flags
        // reach the matching parameters regardless of their declared order.
        dismissTop(
            isDemo = isDemo,
            routePresentation = routePresentation,
            onClose = onClose,
            checkPending = checkPending,
            demoRepMaxDismiss = demoRepMaxDismiss,
            repMaxDismiss = repMaxDismiss,
            estimatesOpen = estimatesOpen,
            estimatesDismiss = estimatesDismiss,
            workoutId = workoutId,
            workoutDismiss = workoutDismiss,
        )
    }
}
