/*
 * Lists the visual states of program execution; parseProgramExecutionVisualState maps each
 * constant from its lowercase hyphenated key and returns null for any other text.
 */
package com.renrerel.aigym.feature.program.ui

enum class ProgramExecutionVisualState {
    CONTINUE,
    ADJUST,
    STOP,
    MANUAL,
    REST_ACTIVE,
    REST_ELAPSED,
    STALE,
    PENDING,
    DIRECT_SAVING,
    DIRECT_RECOVERING,
    DIRECT_PENDING,
    DIRECT_ERROR,
    DIRECT_TERMINAL,
    LEGACY_START,
    LEGACY_INTRO,
    LEGACY_RESUMED,
    LEGACY_READY,
    LEGACY_STEP,
    LEGACY_REJECTED,
    LEGACY_COMPLETED,
    LEGACY_COMPLETED_EMPTY,
    IMPOSSIBLE_LAYOUT,
    CONNECTION_LOST
}
