/*
 * Wraps a program route callback as a one-argument function object. It captures the stores,
 * program scope, coroutine scope and two presentation holders at construction, and on each call
 * hands them, together with the received solo VBT execution read, to programRouteHostLambda55.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramExecutionStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramStore
import com.renrerel.aigym.feature.program.ProgramWeightStore
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import kotlinx.coroutines.CoroutineScope

internal class ProgramRouteHostLambda55(
    private val store: ProgramStore,
    private val scope: ProgramScope,
    private val executionStore: ProgramExecutionStore,
    private val completionStore: ProgramCompletionStore,
    private val weightStore: ProgramWeightStore,
    private val coroutineScope: CoroutineScope,
    private val holder: ProgramRoutePresentationHolder,
    private val secondHolder: ProgramRoutePresentationHolder,
) : kotlin.Function1<SoloVbtSessionExecutionRead, kotlin.Unit> {
    /**
     * Every invocation reuses the same captured values; holder is passed before secondHolder and
     * the execution read goes last.
     */
    override fun invoke(execution: SoloVbtSessionExecutionRead): kotlin.Unit =
        programRouteHostLambda55(store, scope, executionStore, completionStore, weightStore, coroutineScope, holder, secondHolder, execution,
        )
}
