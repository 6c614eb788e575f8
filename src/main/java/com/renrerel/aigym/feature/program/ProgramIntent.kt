/*
 * Three intents: load, start a session by its id, or send a control kind with its create request.
 */
package com.renrerel.aigym.feature.program

sealed interface ProgramIntent {
    data object Load : ProgramIntent
    data class Start(val sessionId: String) : ProgramIntent
    data class Control(
        val kind: ProgramControlKind,
        val request: ProgramControlCreate,
    ) : ProgramIntent
}
