/*
 * Actions for program creation: load the current state, or create a program from a start request.
 */
package com.renrerel.aigym.feature.programcreation

sealed interface ProgramCreationIntent {
    data object Load : ProgramCreationIntent
    data class Create(val request: ProgramStartCreate) : ProgramCreationIntent
}
