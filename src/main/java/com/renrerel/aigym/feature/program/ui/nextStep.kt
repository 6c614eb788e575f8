/*
 * Advances program execution by delegating to the store's next call.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramExecutionStore

internal suspend fun nextStep(store: ProgramExecutionStore) = store.next()
