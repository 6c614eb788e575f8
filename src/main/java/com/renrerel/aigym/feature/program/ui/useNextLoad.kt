/*
 * Sends a manual USE_NEXT_LOAD command with the chosen load to the store.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramExecutionStore

internal suspend fun useNextLoad(store: ProgramExecutionStore, load: String) =
    store.manual("USE_NEXT_LOAD", load)
