/*
 * Shows the program-creation flow for one scope by collecting the store's state and drawing the
 * screen that fits it. The store is configured for the given scope, and any state that belongs to
 * a different scope shows the loading screen. User actions launch the store's suspend calls in a
 * coroutine scope tied to this composition. A Created state draws nothing and calls onCreated once
 * for each distinct Created value.
 */
package com.renrerel.aigym.feature.programcreation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.renrerel.aigym.feature.program.ProgramFailure
import com.renrerel.aigym.feature.program.ui.ProgramLoadingScreen
import com.renrerel.aigym.feature.programcreation.ProgramCreationScope
import com.renrerel.aigym.feature.programcreation.ProgramCreationState
import com.renrerel.aigym.feature.programcreation.ProgramCreationStore
import kotlinx.coroutines.launch

@Composable
fun ProgramCreationRouteHost(
    store: ProgramCreationStore,
    scope: ProgramCreationScope,
    onCreated: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each new store emission recomposes this host with the latest state.
    val state by store.state.collectAsState()
    // Coroutines started by the button callbacks are cancelled when this host leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Keyed on both store and scope, so configure runs again whenever either one changes.
    LaunchedEffect(store, scope) { store.configure(scope) }

    // After the scope changes, the store may still hold a state for the old scope until configure
    // runs; this filter makes that case null, so loading shows instead of stale inputs.
    val currentState = state.takeIf { it.belongsTo(scope) }
    when (currentState) {
        null, ProgramCreationState.Unconfigured -> ProgramLoadingScreen(modifier)
        is ProgramCreationState.Ready -> ProgramCreationScreen(
            enteredOneRepMaxKg = currentState.inputs.entered1RmKg,
            plateStepKg = currentState.inputs.plateIncrementKg,
            inputsEnabled = true,
            isSubmitting = false,
            error = null,
            actionTitle = "Создать программу",
            onEnteredOneRepMaxChange = { value -> store.updateEnteredKg(currentState.scope, value) },
            onCreate = {
                coroutineScope.launch { store.create(currentState.scope) }
            },
            onLater = onLater,
            modifier = modifier,
        )

        is ProgramCreationState.Submitting -> ProgramCreationScreen(
            enteredOneRepMaxKg = currentState.inputs.entered1RmKg,
            plateStepKg = currentState.inputs.plateIncrementKg,
            inputsEnabled = false,
            isSubmitting = true,
            error = null,
            actionTitle = "Создать программу",
            onEnteredOneRepMaxChange = {},
            onCreate = {},
            onLater = onLater,
            modifier = modifier,
        )

        is ProgramCreationState.Failed -> ProgramCreationScreen(
            enteredOneRepMaxKg = currentState.inputs.entered1RmKg,
            plateStepKg = currentState.inputs.plateIncrementKg,
            inputsEnabled = false,
            isSubmitting = false,
            error = userMessage(currentState.error, currentState.refreshRequired),
            actionTitle = if (currentState.refreshRequired) "Обновить" else "Повторить",
            onEnteredOneRepMaxChange = { value -> store.updateEnteredKg(currentState.scope, value) },
            onCreate = {
                coroutineScope.launch {
                    // This branch follows the same flag that chose the button title, so "refresh"
                    // reloads data and the other title retries the creation.
                    if (currentState.refreshRequired) {
                        store.reloadAuthoritative(currentState.scope)
                    } else {
                        store.retry(currentState.scope)
                    }
                }
            },
            onLater = onLater,
            modifier = modifier,
        )

        is ProgramCreationState.Created -> LaunchedEffect(currentState) { onCreated() }
    }
}

/**
 * Unconfigured has no scope and never matches, so it always ends up on the loading screen.
 */
private fun ProgramCreationState.belongsTo(scope: ProgramCreationScope): Boolean {
    return when (this) {
        ProgramCreationState.Unconfigured -> false
        is ProgramCreationState.Ready -> this.scope == scope
        is ProgramCreationState.Submitting -> this.scope == scope
        is ProgramCreationState.Failed -> this.scope == scope
        is ProgramCreationState.Created -> this.scope == scope
    }
}

/**
 * UNAUTHORIZED is checked first, so it wins even when refreshRequired is also true.
 */
private fun userMessage(failure: ProgramFailure, refreshRequired: Boolean): String {
    return when {
        failure == ProgramFailure.UNAUTHORIZED -> "Нужно войти заново, чтобы создать программу."
        refreshRequired -> "Состояние программы изменилось. Обновите данные, прежде чем продолжить."
        else -> "Не удалось создать программу. Проверьте соединение и повторите попытку."
    }
}
