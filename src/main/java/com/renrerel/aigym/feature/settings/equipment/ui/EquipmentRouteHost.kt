/*
 * Hosts the equipment settings route: it configures and loads an EquipmentStore for the given
 * scope, then shows either a full-screen notice or an editor for the chosen destination. The first
 * LaunchedEffect loads on each scope or destination change. The second finishes the load from the
 * store's state flow when the store answered Busy. Retry and the conflict dialog reload through
 * performExplicitLoad. Saves return null on success or a message to show, and a conflict opens the
 * reload dialog.
 */
package com.renrerel.aigym.feature.settings.equipment.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator
import com.renrerel.aigym.feature.settings.equipment.DEFAULT_SENSOR_SPACING_M
import com.renrerel.aigym.feature.settings.equipment.EquipmentProfileRead
import com.renrerel.aigym.feature.settings.equipment.EquipmentStore
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Every retry path reloads the same scope: with a scope it reloads locally, and without one it
 * asks the caller through onResolveRetry to resolve it again.
 */
@Composable
fun EquipmentRouteHost(
    store: EquipmentStore,
    scope: EquipmentStore.Scope?,
    state: AuthenticatedHomeCoordinator.State,
    destination: EquipmentRouteDestination,
    onClose: () -> Unit,
    onResolveRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val storeState by store.state.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    // These states are keyed on scope and destination, so changing either resets them.
    // configuredScope records which scope store.configure was last applied to, and rendering shows
    // content only when it equals scope.
    var configuredScope by remember(scope, destination) { mutableStateOf<EquipmentStore.Scope?>(null) }
    var presentation by remember(scope, destination) { mutableStateOf(LoadPresentation.Loading) }
    var initialDraft by remember(scope, destination) {
        mutableStateOf<EquipmentStore.Draft?>(null)
    }
    var showDialog by remember(scope, destination) { mutableStateOf(false) }

    // Restarting on a new scope or destination cancels the previous run. The stale draft is
    // cleared first so nothing from the old scope is shown while the new load runs. A null scope
    // stops here and is handled by the notice branches.
    LaunchedEffect(scope, destination) {
        configuredScope = null
        initialDraft = null
        presentation = LoadPresentation.Loading
        if (scope == null) return@LaunchedEffect
        // configure runs before load, and configuredScope is set only after it returns, so the
        // content branch cannot open for a scope the store has not taken.
        store.configure(scope)
        configuredScope = scope
        presentation = when (val result = store.load(scope)) {
            is EquipmentStore.Result.Loaded -> {
                // Plate denominations are deduplicated and sorted descending, e.g. plates of 20,
                // 10, 20, 5 kg give [20, 10, 5].
                initialDraft = EquipmentStore.Draft(
                    result.profile.barMassKg,
                    result.profile.plates.map { it.denominationKg }.distinct().sortedDescending(),
                    result.profile.sensorSpacingM,
                )
                LoadPresentation.Ready
            }
            is EquipmentStore.Result.Absent -> {
                initialDraft = result.draft
                LoadPresentation.Ready
            }
            // Busy does not fail the load; it hands over to the state-watching effect below.
            EquipmentStore.Result.Busy -> LoadPresentation.WaitingForStore
            // A thrown CancellationException ends the coroutine as a cancellation rather than a
            // crash, leaving presentation at Loading.
            EquipmentStore.Result.ScopeChanged -> throw CancellationException("Equipment scope changed")
            else -> LoadPresentation.Failed
        }
    }

    // storeState is a key, so this reruns on every store emission. It acts only while waiting on
    // the store for the scope that was actually configured.
    LaunchedEffect(storeState, scope, destination, presentation) {
        if (presentation != LoadPresentation.WaitingForStore || scope == null || configuredScope != scope) {
            return@LaunchedEffect
        }
        when (val current = storeState) {
            is EquipmentStore.State.Ready -> {
                initialDraft = current.draft
                presentation = LoadPresentation.Ready
            }
            is EquipmentStore.State.Absent -> {
                initialDraft = current.draft
                presentation = LoadPresentation.Ready
            }
            is EquipmentStore.State.Failed -> presentation = LoadPresentation.Failed
            // Idle counts as failure. Any other state leaves the screen waiting for the next
            // emission.
            EquipmentStore.State.Idle -> presentation = LoadPresentation.Failed
            else -> Unit
        }
    }

    // Back always closes the route, even while loading.
    BackHandler(enabled = true, onBack = onClose)

    // Setting Loading first shows the loading notice during the reload. configure is not called
    // again; the earlier configuration is reused.
    fun retryLocalLoad() {
        if (scope != null) {
            coroutineScope.launch {
                presentation = LoadPresentation.Loading
                presentation = performExplicitLoad(store, scope) { initialDraft = it }
            }
        } else {
            onResolveRetry()
        }
    }

    Box(modifier.fillMaxSize().background(EquipmentDark.background)) {
        // Branch order matters: the two specific missing-scope notices must come before the
        // generic loading branch, which also matches a null scope.
        when {
            scope == null && state is AuthenticatedHomeCoordinator.State.NoSelfAthlete -> EquipmentRouteNotice(
                title = "Не найден профиль спортсмена",
                onClose = onClose,
                onRetry = onResolveRetry,
            )
            scope == null && state is AuthenticatedHomeCoordinator.State.DataUnavailable -> EquipmentRouteNotice(
                title = "Данные пока недоступны",
                onClose = onClose,
                onRetry = onResolveRetry,
            )
            // This covers a null scope in any other coordinator state, a scope not yet configured,
            // and both load-in-progress states.
            scope == null || configuredScope != scope ||
                presentation == LoadPresentation.Loading ||
                presentation == LoadPresentation.WaitingForStore -> {
                EquipmentRouteNotice(
                    title = "Загружаем настройки…",
                    onClose = onClose,
                    onRetry = ::retryLocalLoad,
                    loading = true,
                )
            }
            else -> EquipmentContent(
                store = store,
                scope = scope,
                state = storeState,
                draft = initialDraft,
                presentation = presentation,
                destination = destination,
                onClose = onClose,
                onRefreshRequired = { showDialog = true },
                onRetryLoad = ::retryLocalLoad,
            )
        }
    }
    // The dialog is raised by a save that reports a conflict. Confirm reloads fresh data into the
    // draft, and cancel only hides the dialog.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("Данные обновлялись в другом приложении") },
            text = { Text("Загрузите актуальные данные, чтобы продолжить.") },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    if (scope != null) {
                        coroutineScope.launch {
                            presentation = LoadPresentation.Loading
                            presentation = performExplicitLoad(store, scope) { initialDraft = it }
                        }
                    }
                }) { Text("Загрузить актуальные") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text("Отменить") }
            },
        )
    }
}

/**
 * Maps a store load to a presentation in the same way as the first effect. The draft is passed
 * through the callback before Ready is returned, so the caller has it when Ready is set. It does
 * not configure the store.
 */
internal suspend fun performExplicitLoad(
    store: EquipmentStore,
    expectedScope: EquipmentStore.Scope,
    onLoadedDraft: (EquipmentStore.Draft) -> Unit,
): LoadPresentation = when (val result = store.load(expectedScope)) {
    is EquipmentStore.Result.Loaded -> {
        onLoadedDraft(
            EquipmentStore.Draft(
                result.profile.barMassKg,
                result.profile.plates.map { it.denominationKg }.distinct().sortedDescending(),
                result.profile.sensorSpacingM,
            ),
        )
        LoadPresentation.Ready
    }
    is EquipmentStore.Result.Absent -> {
        onLoadedDraft(result.draft)
        LoadPresentation.Ready
    }
    EquipmentStore.Result.Busy -> LoadPresentation.WaitingForStore
    EquipmentStore.Result.ScopeChanged -> throw CancellationException("Equipment scope changed")
    else -> LoadPresentation.Failed
}

@Composable
private fun EquipmentContent(
    store: EquipmentStore,
    scope: EquipmentStore.Scope,
    state: EquipmentStore.State,
    draft: EquipmentStore.Draft?,
    presentation: LoadPresentation,
    destination: EquipmentRouteDestination,
    onClose: () -> Unit,
    onRefreshRequired: () -> Unit,
    onRetryLoad: () -> Unit,
) {
    // A Ready presentation can still have a null draft, for example before any load finished, so
    // both cases show the failure notice with a reload.
    if (presentation == LoadPresentation.Failed || draft == null) {
        EquipmentRouteNotice(
            title = "Не удалось загрузить настройки",
            onClose = onClose,
            onRetry = onRetryLoad,
        )
        return
    }
    // Prefers the profile from a Ready store state and otherwise falls back to the store's
    // snapshot. It may still be null when no profile exists.
    val profile = (state as? EquipmentStore.State.Ready)?.profile
        ?: store.profileSnapshot
    EquipmentReadyContent(store, scope, destination, draft, profile, onClose, onRefreshRequired)
}

@Composable
private fun EquipmentReadyContent(
    store: EquipmentStore,
    scope: EquipmentStore.Scope,
    destination: EquipmentRouteDestination,
    draft: EquipmentStore.Draft,
    authoritativeProfile: EquipmentProfileRead?,
    onClose: () -> Unit,
    onRefreshRequired: () -> Unit,
) {
    when (destination) {
        // Values cross to the editor as Double and return through BigDecimal.valueOf, which uses
        // the Double's text form, so 20.0 comes back as 20.0 rather than a long binary expansion.
        EquipmentRouteDestination.Equipment -> EquipmentEditorScreen(
            initialBarMassKg = draft.barMassKg.toDouble(),
            initialAvailableDenominations = draft.selectedDenominations.map { it.toDouble() }.toSet(),
            onSave = { bar, selected ->
                when (
                    val result = store.saveEquipment(
                        BigDecimal.valueOf(bar),
                        selected.map(BigDecimal::valueOf),
                        scope,
                    )
                ) {
                    is EquipmentStore.Result.Saved -> null
                    is EquipmentStore.Result.Failed -> {
                        // Only a conflict failure opens the reload dialog. Other failures just
                        // return the message.
                        if (result.failure == EquipmentStore.Failure.ConflictRefreshRequired) {
                            onRefreshRequired()
                        }
                        "Не удалось сохранить набор. Повторите."
                    }
                    // RefreshRequired always opens the dialog as well as returning the message.
                    EquipmentStore.Result.RefreshRequired -> {
                        onRefreshRequired()
                        "Не удалось сохранить набор. Повторите."
                    }
                    EquipmentStore.Result.ScopeChanged -> throw CancellationException("Equipment scope changed")
                    // ScopeChanged and Busy throw CancellationException instead of returning a
                    // message, so the calling coroutine ends as cancelled.
                    EquipmentStore.Result.Busy -> throw CancellationException("Equipment save already in progress")
                    else -> "Не удалось сохранить набор. Повторите."
                }
            },
            onClose = onClose,
        )
        // Without a profile the screen shows the default spacing, and any selection is refused
        // with a message asking for bar and plates first.
        EquipmentRouteDestination.SensorPosition -> SensorPositionScreen(
            sensorSpacingM = authoritativeProfile?.sensorSpacingM?.toDouble() ?: DEFAULT_SENSOR_SPACING_M.toDouble(),
            onSelectSpacing = { selected ->
                if (authoritativeProfile == null) "Сначала укажите гриф и блины в настройках." else {
                    // The save result is mapped the same way as for equipment, with a connectivity
                    // message for every non-saved outcome.
                    when (val result = store.saveSpacing(BigDecimal.valueOf(selected), scope)) {
                        is EquipmentStore.Result.Saved -> null
                        is EquipmentStore.Result.Failed -> {
                            if (result.failure == EquipmentStore.Failure.ConflictRefreshRequired) {
                                onRefreshRequired()
                            }
                            "Проверьте интернет и повторите выбор."
                        }
                        EquipmentStore.Result.RefreshRequired -> {
                            onRefreshRequired()
                            "Проверьте интернет и повторите выбор."
                        }
                        EquipmentStore.Result.ScopeChanged -> throw CancellationException("Equipment scope changed")
                        EquipmentStore.Result.Busy -> throw CancellationException("Equipment save already in progress")
                        else -> "Проверьте интернет и повторите выбор."
                    }
                }
            },
            onClose = onClose,
        )
    }
}

/**
 * Every notice has a title, a hint, a retry button and a close action. The loading flag only
 * changes the hint text.
 */
@Composable
private fun EquipmentRouteNotice(
    title: String,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    loading: Boolean = false,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(EquipmentDark.background)
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = EquipmentDark.text, style = aiGymTypography.titleLarge)
        Text(
            if (loading) "Подождите или повторите попытку." else "Проверьте подключение и повторите попытку.",
            color = EquipmentDark.secondary,
            style = aiGymTypography.bodyMedium,
        )
        // The weighted spacer pushes the retry and close actions to the bottom of the column.
        Spacer(Modifier.weight(1f))
        // The whole 48 dp rounded box is the click target for retry, not just its label.
        Box(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(EquipmentDark.text, RoundedCornerShape(14.dp))
                .clickable(onClick = onRetry),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Повторить",
                color = EquipmentDark.background,
                style = aiGymTypography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        EquipmentSecondaryAction("Закрыть", onClose)
    }
}
