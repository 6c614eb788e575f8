/*
 * Renders the weight screen for one program target by collecting a ProgramWeightStore's state and
 * mapping each state to a screen. The route composable configures the store for its scope and
 * target. It requests a load only when the store is still unconfigured. It shows a loading screen
 * for any state that belongs to a different scope or target. Only the Ready state wires user
 * actions to store calls. Loading, Applying and Applied reuse a model with isBusy true and no-op
 * actions except close. Failed either re-shows the retained model or a message screen.
 */
package com.renrerel.aigym.feature.program.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.renrerel.aigym.feature.program.ProgramFailure
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramWeightMode
import com.renrerel.aigym.feature.program.ProgramWeightModel
import com.renrerel.aigym.feature.program.ProgramWeightRecommendationMode
import com.renrerel.aigym.feature.program.ProgramWeightState
import com.renrerel.aigym.feature.program.ProgramWeightStore
import com.renrerel.aigym.feature.program.ProgramWeightTarget
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import java.math.BigDecimal
import kotlinx.coroutines.launch

@Composable
fun ProgramWeightRouteContent(
    store: ProgramWeightStore,
    scope: ProgramScope,
    target: ProgramWeightTarget,
    onClose: () -> Unit,
    onApplied: (SoloVbtSessionExecutionRead) -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes the route on every store state change.
    val state by store.state.collectAsState()
    // Tied to this composition, so confirm and retry coroutines are cancelled when the route
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Restarts whenever the store, scope or target changes, so each new target is configured
    // again.
    LaunchedEffect(store, scope, target) {
        store.configure(scope, target)
        // The check reads the state after configure, so load is skipped when the store already
        // holds a state.
        if (store.state.value == ProgramWeightState.Unconfigured) store.load(scope, target)
    }
    // Hides a state left over from another scope or target, such as the previous set while the
    // store switches, by turning it into null.
    val visibleState = state.takeIf { it.matches(scope, target) }
    when (val current = visibleState) {
        null -> ProgramLoadingScreen(modifier)
        ProgramWeightState.Unconfigured -> ProgramLoadingScreen(modifier)
        is ProgramWeightState.Loading -> if (current.previous != null) {
            // The previous model stays visible but frozen while a reload runs; only onClose still
            // acts.
            ProgramWeightContent(current.previous, true, {}, {}, {}, {}, {}, onClose, modifier)
        } else {
            ProgramLoadingScreen(modifier)
        }
        is ProgramWeightState.Ready -> ProgramWeightContent(
            model = current.model,
            isBusy = false,
            onSelect = { store.selectOption(scope, target, it) },
            onManual = { store.switchToManual(scope, target) },
            onDraft = { store.updateManualDraft(scope, target, it) },
            onConfirm = {
                coroutineScope.launch { store.confirmOverride(scope, target) }
            },
            onReset = { store.resetToRecommendation(scope, target) },
            onClose = onClose,
            modifier = modifier,
        )
        is ProgramWeightState.Applying -> ProgramWeightContent(current.model, true, {}, {}, {}, {}, {}, onClose, modifier)
        is ProgramWeightState.Applied -> {
            // Keyed on session id and revision, so onApplied fires once per applied execution
            // rather than on every recomposition; a new revision fires it again.
            LaunchedEffect(current.execution.trainingSessionId, current.execution.revision) {
                onApplied(current.execution)
            }
            // Keeps the applied model on screen, frozen, while the caller handles onApplied.
            ProgramWeightContent(current.model, true, {}, {}, {}, {}, {}, onClose, modifier)
        }
        is ProgramWeightState.Failed -> ProgramWeightFailureContent(
            state = current,
            onRetry = {
                coroutineScope.launch {
                    // A failure that needs a refresh reloads authoritative data instead of
                    // repeating the failed call; the message screen labels its button to match.
                    if (current.refreshRequired) store.reloadAuthoritative(scope, target)
                    else store.retry(scope, target)
                }
            },
            onClose = onClose,
            modifier = modifier,
        )
    }
}

/**
 * The recommendation screen is used only when all of these hold: the mode is RECOMMENDATION, a
 * recommendation exists and its mode is READY. Every other case falls back to the manual screen.
 */
@Composable
private fun ProgramWeightContent(
    model: ProgramWeightModel,
    isBusy: Boolean,
    onSelect: (BigDecimal) -> Unit,
    onManual: () -> Unit,
    onDraft: (BigDecimal) -> Unit,
    onConfirm: () -> Unit,
    onReset: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    val recommendation = model.recommendation
    if (
        model.mode == ProgramWeightMode.RECOMMENDATION &&
        recommendation != null &&
        model.recommendationMode == ProgramWeightRecommendationMode.READY
    ) {
        // Each option id is the plain string of its total load, so 62.5 becomes "62.5". Plates
        // read as pairs per side, such as "2×20 + 1×2.5" depending on kgText. An empty plate list
        // gives "". recommendedId is null when zero or several options are marked recommended.
        ProgramWeightRecommendationScreen(
            prescriptionPosition = model.prescription.ordinal,
            prescriptionCount = model.execution.workPrescriptions.size,
            e1rmKg = recommendation.e1rmKg,
            options = recommendation.options.map { option ->
                ProgramWeightOptionUi(
                    id = option.totalLoadKg.toPlainString(),
                    totalKg = option.totalLoadKg,
                    reason = option.reasonText,
                    plateSummary = option.platesPerSide
                        .takeIf { it.isNotEmpty() }
                        ?.joinToString(" + ") { plate ->
                            "${plate.pairCount}×${kgText(plate.denominationKg)}"
                        }
                        .orEmpty(),
                )
            },
            selectedId = model.selectedKg,
            recommendedId = recommendation.options.singleOrNull { it.recommended }?.totalLoadKg,
            isBusy = isBusy,
            onSelect = onSelect,
            onManual = onManual,
            onConfirm = onConfirm,
            onClose = onClose,
            modifier = modifier,
        )
    } else {
        // Unlike the branch above, firstOrNull shows the first recommended option even if several
        // exist. The draft weight wins over the selection. requireNotNull throws when barMassKg is
        // null.
        ProgramWeightManualScreen(
            prescriptionPosition = model.prescription.ordinal,
            prescriptionCount = model.execution.workPrescriptions.size,
            plannedKg = model.prescription.assignedLoadKg,
            recommendationKg = recommendation?.options?.firstOrNull { it.recommended }?.totalLoadKg,
            recommendationReason = unavailableRecommendationText(model),
            weightKg = model.manualDraftKg ?: model.selectedKg,
            barMassKg = requireNotNull(model.barMassKg),
            plateIncrementKg = model.execution.plateIncrementKgSnapshot,
            isBusy = isBusy,
            onWeightChange = onDraft,
            onConfirm = onConfirm,
            onReset = onReset,
            onClose = onClose,
            modifier = modifier,
        )
    }
}

@Composable
private fun ProgramWeightFailureContent(
    state: ProgramWeightState.Failed,
    onRetry: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    // The retained model is the last good model kept by the failed state, if any.
    val retained = state.retained
    if (retained != null && !state.refreshRequired) {
        // The retained model is shown interactive (isBusy false), with onRetry passed in the
        // onConfirm slot, so confirming repeats the attempt; other actions are no-ops.
        ProgramWeightContent(retained, false, {}, {}, {}, onRetry, {}, onClose, modifier)
    } else {
        // Shown when nothing is retained or a refresh is required. The title changes for
        // UNAUTHORIZED; the detail and button follow refreshRequired.
        ProgramMessageScreen(
            title = if (state.error == ProgramFailure.UNAUTHORIZED) "Нужно войти заново" else "Вес пока недоступен",
            detail = if (state.refreshRequired) {
                "Статус подхода изменился. Обновите данные, прежде чем менять вес."
            } else {
                "Не удалось получить актуальный вес подхода."
            },
            actionTitle = if (state.refreshRequired) "Обновить" else "Повторить",
            onAction = onRetry,
            modifier = modifier,
        )
    }
}

/**
 * Gives explanatory text only in UNAVAILABLE mode. An unknown or null reason falls back to the
 * generic line.
 */
private fun unavailableRecommendationText(model: ProgramWeightModel): String? =
    when (model.recommendationMode) {
        ProgramWeightRecommendationMode.UNAVAILABLE -> when (model.recommendation?.unavailableReason) {
            "EQUIPMENT_NOT_SET" -> "Не заведены гриф и блины, поэтому предлагать вес не из чего. Их можно указать в настройках."
            "NO_REFERENCE_YET" -> "Отсчитывать пока не от чего: это первый подход. Со следующего раза здесь появятся варианты."
            else -> "Рекомендаций пока нет."
        }
        // MANUAL_ONLY and READY return null, so the manual screen shows no reason text.
        ProgramWeightRecommendationMode.MANUAL_ONLY -> null
        ProgramWeightRecommendationMode.READY -> null
    }

/**
 * Decides whether a store state belongs to this route. Unconfigured never matches; every other
 * state compares its own scope and target by equality.
 */
private fun ProgramWeightState.matches(scope: ProgramScope, target: ProgramWeightTarget) = when (this) {
    ProgramWeightState.Unconfigured -> false
    is ProgramWeightState.Applied -> this.scope == scope && this.target == target
    is ProgramWeightState.Applying -> this.scope == scope && this.target == target
    is ProgramWeightState.Failed -> this.scope == scope && this.target == target
    is ProgramWeightState.Loading -> this.scope == scope && this.target == target
    is ProgramWeightState.Ready -> this.scope == scope && this.target == target
}
