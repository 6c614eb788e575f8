/*
 * Sealed commands to open, finish, reopen or advance a program session.
 */
package com.renrerel.aigym.feature.program

sealed interface ProgramCompletionIntent {
    data class Open(val sessionId: String) : ProgramCompletionIntent
    data class Finish(val sessionId: String, val request: ProgramSessionMutationCreate? = null) : ProgramCompletionIntent
    /**
     * Omitting arguments gives a null request and acknowledged set to false.
     */
    data class Reopen(val sessionId: String, val request: ProgramSessionMutationCreate? = null, val acknowledged: Boolean = false) : ProgramCompletionIntent
    data class Advance(val request: ProgramAdvanceCreate) : ProgramCompletionIntent
}
