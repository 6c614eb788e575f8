/*
 * Holds route-level UI flags as Compose-observable state, and remembers which stores and scope
 * were last hydrated. The caller passes the current inputs to consumeInitialHydration, which
 * reports whether hydration should run. clearForClose resets both the visible flags and that
 * memory, so the first consumeInitialHydration after a close always returns true.
 */
package com.renrerel.aigym.feature.program.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramExecutionStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramStore
import com.renrerel.aigym.feature.program.ProgramWeightTarget

class ProgramRoutePresentationHolder {
    var unavailableChildAction by mutableStateOf<String?>(null)
    var showCompletion by mutableStateOf(false)
    var weightTarget by mutableStateOf<ProgramWeightTarget?>(null)

    /**
     * These fields are checked by reference identity, so a new store instance that is equal to the
     * old one still triggers hydration.
     */
    private var hydratedStore: ProgramStore? = null
    private var hydratedExecutionStore: ProgramExecutionStore? = null
    private var hydratedCompletionStore: ProgramCompletionStore? = null
    private var hydratedScope: ProgramScope? = null

    // Returns true (and remembers the inputs) only when the stores are different instances or the scope changed.
    fun consumeInitialHydration(
        scope: ProgramScope,
        store: ProgramStore,
        executionStore: ProgramExecutionStore?,
        completionStore: ProgramCompletionStore,
    ): Boolean {
        // The scope uses equals rather than identity. For example, the same store objects with an
        // equal scope give false, while a null executionStore after a non-null one gives true.
        val shouldHydrate =
            hydratedStore !== store ||
                hydratedExecutionStore !== executionStore ||
                hydratedCompletionStore !== completionStore ||
                hydratedScope != scope
        if (shouldHydrate) {
            hydratedStore = store
            hydratedExecutionStore = executionStore
            hydratedCompletionStore = completionStore
            hydratedScope = scope
        }
        return shouldHydrate
    }

    fun clearForClose() {
        unavailableChildAction = null
        showCompletion = false
        weightTarget = null
        // Clearing these makes the next hydration check succeed even when it gets the same
        // instances.
        hydratedStore = null
        hydratedExecutionStore = null
        hydratedCompletionStore = null
        hydratedScope = null
    }
}
