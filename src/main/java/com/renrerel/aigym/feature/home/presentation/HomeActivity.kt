/*
 * Loads the current Monday-to-Sunday week from a calendar store and returns it only when it
 * matches the requested scope and week. A launched effect configures the store for the scope and
 * then loads the week, while the composable observes the store's state.
 */
package com.renrerel.aigym.feature.home.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.renrerel.aigym.feature.calendar.CalendarStore
import com.renrerel.aigym.feature.calendar.WorkoutCalendarRead

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

@Composable
fun rememberHomeActivity(
    store: CalendarStore,
    scope: CalendarStore.Scope?,
    refreshKey: String?,
): WorkoutCalendarRead? {
    // previousOrSame keeps a Monday as is, so on a Wednesday this is two days back and the range
    // covers seven days.
    val weekStart = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val currentWeek = weekStart..weekStart.plusDays(6)
    val state by store.state.collectAsState()
    // Keyed on store so that a new store starts unconfigured.
    var configuredScope by remember(store) { mutableStateOf<CalendarStore.Scope?>(null) }
    LaunchedEffect(store, scope, weekStart, refreshKey) {
        // Cleared first so that the old scope's data stays hidden until configure runs for the new
        // scope.
        configuredScope = null
        scope?.let {
            store.configure(it)
            configuredScope = it
            store.load(currentWeek)
        }
    }
    // Only expose data once the store has been configured for the requested scope
    if (scope == null || configuredScope != scope) return null
    // Ready and OfflineCached both yield data, and the date check drops any result whose range is
    // not exactly this week.
    return when (val current = state) {
        is CalendarStore.State.Ready -> current.value
        is CalendarStore.State.OfflineCached -> current.value
        else -> null
    }?.takeIf { it.dateFrom == currentWeek.start.toString() && it.dateTo == currentWeek.endInclusive.toString() }
}
