/*
 * Asks the weekly strength store to load data for the given scope, suspending until it returns.
 */
package com.renrerel.aigym.feature.home.presentation

import com.renrerel.aigym.feature.home.WeeklyStrengthStore

internal suspend fun loadWeeklyStrength(
    weeklyStrengthStore: WeeklyStrengthStore,
    scope: WeeklyStrengthStore.Scope
) {
    weeklyStrengthStore.load(scope)
}
