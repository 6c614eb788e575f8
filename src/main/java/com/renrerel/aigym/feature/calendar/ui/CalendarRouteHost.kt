/*
 * Chooses between a calendar bound to a resolved scope and a fallback panel that explains why no
 * scope is available. With a scope, the scoped content configures the shared CalendarStore for
 * that scope and asks it to load the presentation's visible range. It shows the store's state only
 * once that state belongs to the same scope and range, and shows Loading until then. Screen
 * actions become new CalendarPresentation values passed to onPresentationChange, so the caller
 * owns presentation state. The fallback picks its texts and its optional button from the
 * coordinator state.
 */
package com.renrerel.aigym.feature.calendar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.calendar.CalendarMode
import com.renrerel.aigym.feature.calendar.CalendarPresentation
import com.renrerel.aigym.feature.calendar.CalendarStore
import com.renrerel.aigym.feature.calendar.WorkoutCalendarRead
import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator

import java.time.LocalDate
import java.util.UUID

import kotlin.ranges.ClosedRange

import kotlinx.coroutines.launch

@Composable
fun CalendarRouteHost(
    store: CalendarStore,
    resolvedScope: CalendarStore.Scope?,
    coordinatorState: AuthenticatedHomeCoordinator.State,
    presentation: CalendarPresentation,
    onPresentationChange: (CalendarPresentation) -> Unit,
    onResolveRetry: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenWorkout: (UUID) -> Unit,
    onOpenProgress: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A null scope sends the user to the fallback panel, where the coordinator state decides what
    // is shown and which action is offered.
    if (resolvedScope == null) {
        CalendarScopeUnavailable(
            state = coordinatorState,
            onRetry = onResolveRetry,
            onOpenProfile = onOpenProfile,
            modifier = modifier
        )
    } else {
        CalendarScopedContent(
            store = store,
            scope = resolvedScope,
            presentation = presentation,
            onPresentationChange = onPresentationChange,
            onOpenWorkout = onOpenWorkout,
            onOpenProgress = onOpenProgress,
            modifier = modifier
        )
    }
}

@Composable
private fun CalendarScopedContent(
    store: CalendarStore,
    scope: CalendarStore.Scope,
    presentation: CalendarPresentation,
    onPresentationChange: (CalendarPresentation) -> Unit,
    onOpenWorkout: (UUID) -> Unit,
    onOpenProgress: () -> Unit,
    modifier: Modifier
) {
    // Records which scope the store was last configured for in this composition. It starts as
    // null, so the first frames show Loading until the effect has run.
    val loadedScope = remember { mutableStateOf<CalendarStore.Scope?>(null) }
    val storeState = store.state.collectAsState()
    val scopeHandle = rememberCoroutineScope()
    val range = presentation.visibleRange

    // Keyed on scope and range, so a change to either cancels the running effect and starts it
    // again. configure runs before load so the load goes against the new scope. loadedScope is set
    // between the two calls, so the guard below stops forcing Loading as soon as configuration is
    // done.
    LaunchedEffect(scope, range) {
        store.configure(scope)
        loadedScope.value = scope
        store.load(range)
    }

    // Show loading until the store is configured for this scope and holds data for the visible range.
    val state = when {
        loadedScope.value != scope -> CalendarStore.State.Loading
        // Only Ready and OfflineCached payloads are checked against the range. Any other store
        // state passes straight through.
        storeState.value.matches(range) -> storeState.value
        else -> CalendarStore.State.Loading
    }

    // Each callback builds the next presentation from the current one and hands it up. Keying
    // remember on presentation rebuilds the lambda whenever presentation changes, so it never
    // works from an older value. onRetry runs store.retry in the composition's coroutine scope, so
    // a retry still running is cancelled when this content leaves composition.
    CalendarScreen(
        presentation = presentation,
        state = state,
        onSelectMode = remember(presentation, onPresentationChange) {
            { mode: CalendarMode -> onPresentationChange(presentation.selectMode(mode)) }
        },
        onShift = remember(presentation, onPresentationChange) {
            { step: Int -> onPresentationChange(presentation.shift(step)) }
        },
        onSelectDate = remember(presentation, onPresentationChange) {
            { date: LocalDate -> onPresentationChange(presentation.selectDate(date)) }
        },
        onOpenWorkout = onOpenWorkout,
        onOpenProgress = onOpenProgress,
        onRetry = remember(scopeHandle, store) {
            { scopeHandle.launch { store.retry() } }
        },
        modifier = modifier
    )
}

/**
 * Any state other than Ready or OfflineCached returns true, so it is shown as-is with no range
 * check.
 */
private fun CalendarStore.State.matches(range: ClosedRange<LocalDate>): Boolean =
    when (this) {
        is CalendarStore.State.Ready -> value.matches(range)
        is CalendarStore.State.OfflineCached -> value.matches(range)
        else -> true
    }

/**
 * Compares ISO strings, since LocalDate.toString gives the yyyy-MM-dd form. Both ends must be
 * equal, so data loaded for a wider span that still covers the visible range counts as a mismatch
 * and keeps Loading on screen.
 */
private fun WorkoutCalendarRead.matches(range: ClosedRange<LocalDate>): Boolean =
    dateFrom == range.start.toString() && dateTo == range.endInclusive.toString()

@Composable
private fun CalendarScopeUnavailable(
    state: AuthenticatedHomeCoordinator.State,
    onRetry: () -> Unit,
    onOpenProfile: () -> Unit,
    modifier: Modifier
) {
    // NoSelfAthlete is matched by equality and DataUnavailable by type. Any other coordinator
    // state is treated as still resolving, with neutral text.
    val title = when (state) {
        AuthenticatedHomeCoordinator.State.NoSelfAthlete -> "Не найден профиль спортсмена"
        is AuthenticatedHomeCoordinator.State.DataUnavailable -> "Не удалось определить профиль"
        else -> "Определяем профиль спортсмена"
    }
    val body = when (state) {
        AuthenticatedHomeCoordinator.State.NoSelfAthlete ->
            "Добавьте или выберите свой профиль, чтобы открыть календарь."
        is AuthenticatedHomeCoordinator.State.DataUnavailable ->
            "Проверьте подключение и попробуйте снова."
        else -> "Календарь станет доступен после выбора профиля."
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            "Календарь",
            color = Color(0xFF222325),
            style = aiGymTypography.headlineLarge.copy(fontSize = 30.sp)
        )
        Text(title, color = Color(0xFF222325), style = aiGymTypography.titleMedium)
        Text(body, color = Color(0xFF8A8A8A), style = aiGymTypography.bodyMedium)
        // Only NoSelfAthlete and DataUnavailable get an action: the first opens the profile, the
        // second calls onResolveRetry. Any other state shows text only.
        when (state) {
            is AuthenticatedHomeCoordinator.State.NoSelfAthlete ->
                CalendarActionButton("Открыть профиль", onOpenProfile)
            is AuthenticatedHomeCoordinator.State.DataUnavailable ->
                CalendarActionButton("Повторить", onRetry)
            else -> Unit
        }
    }
}

@Composable
private fun CalendarActionButton(title: String, action: () -> Unit) {
    // The 25dp corner radius is half of the 50dp height, which gives the button fully rounded
    // ends. The whole full-width box is the tap target.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(Color.Black, RoundedCornerShape(25.dp))
            .clickable(onClick = action),
        contentAlignment = Alignment.Center
    ) {
        Text(
            title,
            color = Color.White,
            style = aiGymTypography.bodyMedium.copy(
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}
