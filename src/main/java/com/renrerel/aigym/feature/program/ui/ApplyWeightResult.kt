/*
 * Applies a weight result by reloading the program store's state for the given scope.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramStore

internal suspend fun applyWeightResult(
    store: ProgramStore,
    scope: ProgramScope
) {
    store.load(scope)
}
