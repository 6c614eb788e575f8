/*
 * Turns lowercase, hyphenated text keys into ProgramExecutionVisualState values, with one key for
 * each of the enum's constants, so a state named as a string can become the enum.
 */
package com.renrerel.aigym.feature.program.ui

/**
 * Matching is exact and case-sensitive, so "Stop" or "rest_active" falls through to else and
 * yields null. Each key is its constant's name lowercased with underscores turned into hyphens
 * (REST_ELAPSED pairs with "rest-elapsed"). A new enum constant needs its own branch here, or its
 * key will parse to null.
 */
fun parseProgramExecutionVisualState(raw: String): ProgramExecutionVisualState? = when (raw) {
    "continue" -> ProgramExecutionVisualState.CONTINUE
    "adjust" -> ProgramExecutionVisualState.ADJUST
    "stop" -> ProgramExecutionVisualState.STOP
    "manual" -> ProgramExecutionVisualState.MANUAL
    "rest-active" -> ProgramExecutionVisualState.REST_ACTIVE
    "rest-elapsed" -> ProgramExecutionVisualState.REST_ELAPSED
    "stale" -> ProgramExecutionVisualState.STALE
    "pending" -> ProgramExecutionVisualState.PENDING
    "direct-saving" -> ProgramExecutionVisualState.DIRECT_SAVING
    "direct-recovering" -> ProgramExecutionVisualState.DIRECT_RECOVERING
    "direct-pending" -> ProgramExecutionVisualState.DIRECT_PENDING
    "direct-error" -> ProgramExecutionVisualState.DIRECT_ERROR
    "direct-terminal" -> ProgramExecutionVisualState.DIRECT_TERMINAL
    "legacy-start" -> ProgramExecutionVisualState.LEGACY_START
    "legacy-intro" -> ProgramExecutionVisualState.LEGACY_INTRO
    "legacy-resumed" -> ProgramExecutionVisualState.LEGACY_RESUMED
    "legacy-ready" -> ProgramExecutionVisualState.LEGACY_READY
    "legacy-step" -> ProgramExecutionVisualState.LEGACY_STEP
    "legacy-rejected" -> ProgramExecutionVisualState.LEGACY_REJECTED
    "legacy-completed" -> ProgramExecutionVisualState.LEGACY_COMPLETED
    "legacy-completed-empty" -> ProgramExecutionVisualState.LEGACY_COMPLETED_EMPTY
    "impossible-layout" -> ProgramExecutionVisualState.IMPOSSIBLE_LAYOUT
    "connection-lost" -> ProgramExecutionVisualState.CONNECTION_LOST
    else -> null
}
