/*
 * Delegates to the store's repeatLatest and returns whatever it returns.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramExecutionStore

internal suspend fun repeatLatest(store: ProgramExecutionStore) = store.repeatLatest()
