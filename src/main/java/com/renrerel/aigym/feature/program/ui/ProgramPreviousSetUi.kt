/*
 * Display row for an earlier set, whose velocity texts may be null.
 */
package com.renrerel.aigym.feature.program.ui

data class ProgramPreviousSetUi(
    val ordinal: Int,
    val velocity: String?,
    val velocityLoss: String?,
)
